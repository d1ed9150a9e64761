package app.obrirel.adapter;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import app.obrirel.R;
import app.obrirel.model.Archive;

/**
 * Rows of the archive lists: a video's name, date and duration, with its video area and delete
 * icon handed to the listener on a tap.
 */
public class RecorderArchiveAdapter extends RecyclerView.Adapter<RecorderArchiveAdapter.ViewHolder> {

    /** Told of a tap on a row's video area (fl_video) or delete icon (iv_delete). */
    public interface MyClickListener {
        void onItemClick(int position, View v);
    }

    private final FragmentActivity mContext;
    private final ArrayList<Archive> mList;
    private MyClickListener mListener;

    public RecorderArchiveAdapter(FragmentActivity context, ArrayList<Archive> list) {
        mContext = context;
        mList = list;
    }

    public void setOnItemClickListener(MyClickListener listener) {
        mListener = listener;
    }

    public void addItem(Archive archive, int position) {
        mList.add(position, archive);
        notifyItemInserted(position);
    }

    public void deleteItem(int position) {
        mList.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.adapter_recorder_archive, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Archive archive = mList.get(position);
        holder.tvName.setText(archive.getName());
        holder.tvDate.setText(archive.getDate());
        holder.tvTime.setText(archive.getTime());
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView tvName, tvDate, tvTime;

        ViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvDate = (TextView) itemView.findViewById(R.id.tv_date);
            tvTime = (TextView) itemView.findViewById(R.id.tv_time);
            itemView.findViewById(R.id.fl_video).setOnClickListener(this);
            itemView.findViewById(R.id.iv_delete).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onItemClick(getAdapterPosition(), v);
            }
        }
    }
}
