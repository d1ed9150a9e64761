package app.obrirel;

import com.mimeza.affledowloadtracker.MimezaAppDownloadTracker;

/**
 * Adds nothing; every broadcast is handled by the inherited MimezaAppDownloadTracker code.
 */
public class MimezaInstallReceiver extends MimezaAppDownloadTracker {
}
