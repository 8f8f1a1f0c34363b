package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {

    /**
     * Maps each resource path to its prefetched Player.
     */
    private Hashtable players = new Hashtable();

    /**
     * Returns Player MIME type by string name
     * 
     * @param name
     * @return MIME type
     */
    private String mimeTypeOf(String name) {
        if (name == null) {
            return null;
        }
        // Only the text after the last dot counts, and the match is case-sensitive. Any other
        // extension gives null.
        String ext = name.substring(name.lastIndexOf('.') + 1);
        if (ext.equals("wav")) {
            return "audio/x-wav";
        } else if (ext.equals("mp3")) {
            return "audio/mp3";
        } else if (ext.equals("mid")) {
            return "audio/midi";
        } else if (ext.equals("midi")) {
            return "audio/midi";
        }
        return null;
    }

    /**
     * Loads player to memory
     * 
     * @param source
     */
    public final void loadPlayer(String source) {
        Player p = null;
        InputStream is;
        try {
            is = this.getClass().getResourceAsStream(source);
            if (is == null) {
                return;
            }
            p = Manager.createPlayer(is, mimeTypeOf(source));
            p.prefetch();
            p.realize();
        } catch (IOException e) {
        } catch (MediaException e) {
            // A player that could not be prefetched or realized is closed and not kept.
            if (p != null) {
                p.close();
            }
            p = null;
        }

        if (p != null) {
            players.put(source, p);
        }
    }

    /**
     * Nothing plays unless soundOn is true. Foreground sounds are stopped first. The file
     * must have been loaded already, otherwise the lookup gives null and the exception is only
     * printed.
     */
    public final void play(final String file, boolean soundOn,
            final int volume, final int loopCount) {
        if (soundOn) {
            stopForeground();

            (new Thread() {
                public final void run() {
                    try {
               
                        	Player p = (Player)players.get(file);
	                    	VolumeControl vc = (VolumeControl)p.getControl("VolumeControl");
	                    	if(vc != null)
	                    		vc.setLevel(volume);
                        p.setLoopCount(loopCount);
                        p.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Closes all loaded sounds
     */
    public final void closeAll() {
        stopAll();
        Player p;
        Enumeration e = players.elements();
        while (e.hasMoreElements()) {
            try {
                p = (Player) e.nextElement();
                p.deallocate();
                p.close();
                players.remove(p);
            } catch (Exception ex) {
            }
        }
        players.clear();
        System.gc();
    }

    /**
     * Stops all sounds
     */
    public final void stopAll() {
        Enumeration e = players.elements();
        Player p;
        while (e.hasMoreElements()) {
            try {
                p = (Player) e.nextElement();
                p.stop();
                p.setMediaTime(0);
                p.setLoopCount(1);
            } catch (Exception e1) {
            }

        }
    }

    /**
     * Stops only sounds which not use in background The foreground sounds have
     * not "background" word in own name
     */
    public final void stopForeground() {
        Enumeration e = players.keys();
        Player p;
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            try {
                if (name.toLowerCase().indexOf("background") < 0) {
                    p = (Player) players.get(name);
                    p.stop();
                    p.setMediaTime(0);
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }
}
