package gps;

/** The kind a ParcelAbstract reports of itself. */
public enum ParcelType {
}
