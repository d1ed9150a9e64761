/*
 * Sound modes keyed by the strings stored for the sound setting; isSound is true for RECORD and
 * RECORDPLAY, and isPlayable only for RECORDPLAY.
 */
package app.obrirel.preferences;

public enum SoundPreference {
	

	NO_SOUND("nosound"),
	RECORD("record"),
	RECORDPLAY("recordplay");

    private final String label; 

    private SoundPreference(String name) {  
        label = name;
    }
    
    public boolean isSound(){
    	return !this.equals(SoundPreference.NO_SOUND);
    }

    public boolean isPlayable(){
    	return this.equals(SoundPreference.RECORDPLAY);
    }

    /**
     * Matches the stored label, so "nosound" gives NO_SOUND; an unknown label gives null.
     */
    public static SoundPreference fromString(String label) {
    	for (SoundPreference s : SoundPreference.values()) {
    		if (s.label.equals(label)) {
    			return s;
    		}
    	}
    	return null;
    }   

    public String toString(){
    	return label;
    }

}
