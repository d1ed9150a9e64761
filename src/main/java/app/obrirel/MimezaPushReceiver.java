package app.obrirel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//'com.affletrackersdk.ACTION_PUSH_RECEIVER' is Push receiver action
public class MimezaPushReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive( Context context, Intent intent )
    {
        // No action is required for Push Notification
        String action = intent.getAction();
        // The push action is matched, yet nothing is done for it or for any other action.
        if( action.equals("com.affletrackersdk.ACTION_PUSH_RECEIVER") )
        {
        }

    }
}
