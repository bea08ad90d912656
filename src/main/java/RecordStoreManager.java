/*
 * Persists the state of 28 game sprites as a 28x4 byte grid holding id, mapId, state and animIndex
 * in a record store. collectState fills a reused cache from GameScreen. saveRecords recreates the
 * store with one record per byte. loadRecords reads those records back by the matching record ids.
 */
import javax.microedition.rms.RecordStore;

public final class RecordStoreManager {
    public static RecordStore recordStore;
    /**
     * Reused buffer; collectState returns this same array each time.
     */
    private static byte[][] cache = new byte[28][4];

    public static byte[][] collectState() {
        try {
            for(int i = 0; i < 28; ++i) {
                cache[i][0] = (byte)GameScreen.sprites[i].id;
                cache[i][1] = (byte)GameScreen.sprites[i].mapId;
                cache[i][2] = (byte)GameScreen.sprites[i].state;
                cache[i][3] = (byte)GameScreen.sprites[i].animIndex;
            }
        } catch (Exception e) {
        }

        // On map 7, sprite 1's saved map is replaced with lastMapId.
        if (GameScreen.modeSprite.mapId == 7) {
            cache[1][1] = (byte)GameScreen.lastMapId;
        }

        return cache;
    }

    public static byte[][] loadRecords() {
        byte[][] values = new byte[28][4];

        try {
            recordStore = RecordStore.openRecordStore("Pro_Mob_1.0", false);
            if (recordStore.getNumRecords() > 0) {
                for(int i = 0; i < 28; ++i) {
                    for(int j = 0; j < 4; ++j) {
                        // Record ids start at 1, so sprite i field j is record i*4+j+1. For
                        // example, sprite 2 field 3 is record 12.
                        byte[] record = recordStore.getRecord(i * 4 + j + 1);
                        values[i][j] = Byte.parseByte(new String(record));
                    }
                }
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
        }

        return values;
    }

    // Each value is stored as its own record holding the number in decimal text.
    public static void saveRecords(byte[][] values) {
        try {
            // Deleting first makes the new records take ids in the order loadRecords expects.
            RecordStore.deleteRecordStore("Pro_Mob_1.0");
        } catch (Exception e) {
        }

        try {
            recordStore = RecordStore.openRecordStore("Pro_Mob_1.0", true);

            for(int i = 0; i < values.length; ++i) {
                for(int j = 0; j < 4; ++j) {
                    String text = new StringBuffer(String.valueOf(values[i][j])).append(" ").toString();
                    // The length minus one drops the appended space. For example, "-5 " is stored
                    // as "-5".
                    recordStore.addRecord(text.getBytes(), 0, text.length() - 1);
                }
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
        }

    }
}
