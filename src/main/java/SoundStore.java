/*
 * Plays tone-format tunes and effects through the Nokia Sound API and starts vibration, with
 * static flags shared by every instance deciding what may sound or vibrate. The same class also
 * keeps a table of string pairs in one record of an RMS RecordStore, but only instances made
 * through open() have that table and store. open() opens or creates the store, then initialize()
 * loads record 1 when the store holds exactly one record. save() writes each pair with a length
 * byte in front, adding a record on the first save and overwriting record 1 after that.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class SoundStore 
{
    /**
     * Each array goes unchanged to a Sound built with FORMAT_TONE; musicData becomes the music and
     * the other four fill effects slots 0 to 3 in order.
     */
    private static final byte[] musicData = {2,74,58,64,4,0,97,26,89,6,90,110,10,34,-126,40,44,-126,-115,37,18,44,44,-62,40,36,-126,45,73,-72,40,-118,11,16,-85,73,-60,-85,75,68,-62,12,-96,-61,75,64,-94,10,32,-78,10,52,-108,72,-80,-77,8,-96,-110,8,-75,38,-32,-94,40,44,-126,-84,34,-62,108,42,-62,-52,0};
    private static final byte[] effect0Data = {2,74,58,64,4,0,11,20,-126,44,32,-62,44,0};
    private static final byte[] effect1Data = {2,74,58,64,4,0,7,20,-126,104,0};
    private static final byte[] effect2Data = {2,74,58,81,-51,-95,-67,-48,4,0,17,40,-53,-90,104,66,-121,40,102,-124,-88,0};
    private static final byte[] effect3Data = {2,74,58,64,4,0,9,20,-125,20,43,0,0};

    /**
     * soundEnabled gates playMusic, playEffect, playTone and resumeMusic; vibrationEnabled gates
     * vibrate.
     */
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;
    public static boolean musicEnabled = true;

    public static boolean rcEnabled = false;

    private Sound music;
    private Sound[] effects;
    /**
     * Set true by playMusic and resumeMusic, and false by the constructor and stopMusic(0).
     */
    private boolean musicPlaying;

    public SoundStore()
    {
        try
        {
            // If any Sound fails to build, the catch leaves the later fields null; play calls that
            // reach them then throw inside their own try and do nothing.
            this.music = new Sound(musicData, Sound.FORMAT_TONE);
            this.effects = new Sound[4];
            this.effects[0] = new Sound(effect0Data, Sound.FORMAT_TONE);
            this.effects[1] = new Sound(effect1Data, Sound.FORMAT_TONE);
            this.effects[2] = new Sound(effect2Data, Sound.FORMAT_TONE);
            this.effects[3] = new Sound(effect3Data, Sound.FORMAT_TONE);

            this.music.setGain(150);
            this.effects[0].setGain(120);
            this.effects[1].setGain(150);
            this.effects[2].setGain(150);
            this.effects[3].setGain(120);
            musicPlaying = false;
        }
        catch(Exception ex) {
        }
    }


    /**
     * Any failure from startVibra is ignored, so callers get no sign that vibration did not start.
     */
    public void vibrate(int strength, long duration) {
        try {
            if(vibrationEnabled)
                DeviceControl.startVibra(strength, duration);
        }
        catch(Exception ex) {
        }
    }

    public void playMusic() {
        try {
            if(soundEnabled)
            {
                musicPlaying = true;
                music.play(1);
            }
        }
        catch(Exception ex) {
        }
    }

    public void playEffect(int number) {
        try {
            // Valid numbers are 0 to 3; any other throws an index exception that the catch
            // swallows.
            if(soundEnabled)
                effects[number].play(1);
        }
        catch(Exception ex) {
        }
    }

    public void playTone(int frequency) {
        try {
            if(soundEnabled)
                (new Sound(frequency, 300)).play(1);
        }
        catch(Exception ex) {
        }
    }

    public void stopMusic(int soundSet) {
        try {
            // Only soundSet 0 stops the music; every other value does nothing.
            if(soundSet == 0)
            {
                musicPlaying = false;
                music.stop();
            }
        }
        catch(Exception ex) {
        }
    }

    public void resumeMusic() {
        try {
            if(soundEnabled)
            {
                // Resumes only from the stopped state, so a tune already playing is not restarted.
                if(music.getState() == Sound.SOUND_STOPPED)
                {
                    musicPlaying = true;
                    music.resume();
                }
            }
        }
        catch(Exception ex) {
        }
    }

	/*
     * A Hashtable kept in a RecordStore.
     *  Only a single record in the RecordStore is written to.
     */ 

    // Storage for the (key, value) string pairs, and
    //  methods for manipulating them, without knowing the keys
    // or values the consumer requires.

        private Hashtable entries;
        /**
         * Both fields stay null in instances built by the public constructor, so the table methods
         * work only on instances returned by open().
         */
        private RecordStore store;

    private SoundStore(String name) throws RecordStoreException {
            entries = new Hashtable();
            // Passing true creates the store when none exists under this name.
            store = RecordStore.openRecordStore(name, true);
    }

    private static SoundStore tryOpen(String name) {
            SoundStore opened = null;
            try {
                    opened = new SoundStore(name);
            } catch (RecordStoreException ex){
            }
            return opened;
    }

    public static SoundStore open(String name) {
            SoundStore opened = tryOpen(name);
            // Returns null when the store cannot be opened or its record cannot be read.
            if (opened != null && !opened.initialize())
                    opened = null;
            return opened;
    }

    public String getValue(String key) {
            // Returns null for a key that was never set.
            return (String) entries.get(key);
    }

    public void setValue(String key, String value) {
            // Hashtable rejects a null key or value with a NullPointerException.
            entries.put(key, value);
    }

    public void save() {
            // Each pair becomes a length byte, the key's chars, a length byte and the value's
            // chars; key "hi" with value "42" gives 2,'h','i',2,'4','2'.
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            Enumeration keys = entries.keys();
            while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();

                    out.write((byte)key.length());
                    out.write(key.getBytes(), 0, key.length());

                    String value = (String)entries.get(key);

                    out.write((byte)value.length());
                    out.write(value.getBytes(), 0, value.length());
            }

            // An empty store gets its first record added; later saves overwrite record 1.
            if (getRecordCount() == 0){
                    appendRecord(out.toByteArray());
            } else {
                    updateRecord(out.toByteArray());
            }
    }

    private void updateRecord(byte[] data) {
            try {
                    store.setRecord(1, data, 0, data.length);
            } catch (RecordStoreNotOpenException ex) {
            } catch (InvalidRecordIDException ex) {
            } catch (RecordStoreException ex) {
            }
    }

    private void appendRecord(byte[] data) {
            try {
                    store.addRecord(data, 0, data.length);
            } catch (RecordStoreNotOpenException ex) {
            } catch (RecordStoreException ex) {
            }
    }

    private boolean initialize() {
            boolean ok = true;

            // -1 means the store is not open, and 0 means a new store with nothing to load. Any
            // other count leaves ok true without loading.
            byte count = getRecordCount();
            if (count == -1)
                    ok = false;
            else if (count == 1)
                    ok = loadEntries();

            return ok;
    }

    private boolean loadEntries() {
            boolean loaded = false;
            byte[] data = readRecord();
            if (data != null)
                    loaded = parseEntries(data);
            return loaded;
    }

    private boolean parseEntries(byte[] data) {
            boolean parsed = true;
            for (int i = 0; i < data.length;) {
                    // The length byte is read as a signed value, and that many following bytes
                    // become chars, the reverse of save().
                    int keyLength = data[i++];
                    int end;
                    StringBuffer key = new StringBuffer();
                    for (end = i + keyLength; i < end;)
                            key.append("" + (char)data[i++]);

                    int valueLength = data[i++];
                    StringBuffer value = new StringBuffer();
                    for (end = i + valueLength; i < end;)
                            value.append("" + (char)data[i++]);

                    entries.put(key.toString(), value.toString());
            }
            return parsed;
    }

    private byte[] readRecord() {
            byte[] data = null;

            try {
                    // Any RMS failure leaves data null, which loadEntries reports as false.
                    data = store.getRecord(1);
            }catch (RecordStoreNotOpenException ex) {
            } catch (InvalidRecordIDException ex) {
            } catch (RecordStoreException ex) {
            }

            return data;
    }

    private byte getRecordCount() {
            byte count = -1;

            try {
                    // getNumRecords is cast to byte so that -1 can stand for a store that is not
                    // open.
                    count = (byte)store.getNumRecords();
            }catch (RecordStoreNotOpenException ex) {
            }
            return count;

    }
}
