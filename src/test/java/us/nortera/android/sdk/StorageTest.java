/*
 * Tests persistent storage on a die through DiceController: initializing fetches the record
 * descriptions, after which values are written, read back and reset to the die's defaults.
 * initialized returns a connected die whose valueDescriptions are filled. readBack issues a read
 * and returns the value carried by the storageValue event. The refusal test shows that calls on an
 * uninitialized die, or with a handle, value or access the descriptions rule out, report an error
 * and send nothing.
 */
package us.nortera.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import us.nortera.android.sdk.protocol.payload.storage.record.IntegerValue;
import us.nortera.android.sdk.protocol.payload.storage.record.PStorageRecordDescription;
import us.nortera.android.sdk.protocol.payload.storage.record.String32Value;
import us.nortera.android.sdk.protocol.payload.storage.record.Vector3Value;

public class StorageTest extends DieTestBase {

    private Die initialized() throws Exception {
        Die die = connected();
        DiceController.initializePStorageCommunication(die);
        recorder.take("storageInitialized");
        return die;
    }

    private Object readBack(Die die, int handle) throws InterruptedException {
        DiceController.readPStorageValue(die, handle);
        return recorder.take("storageValue").data;
    }

    @Test
    public void valuesAreWrittenReadBackAndReset() throws Exception {
        Die die = initialized();
        assertEquals(5, die.valueDescriptions.size());
        PStorageRecordDescription first = die.valueDescriptions.get(0);
        assertTrue(first.isReadable() && first.isWritable());
        assertEquals(100, first.getMaxValue());

        DiceController.writePStorageValue(die, 0, 77);
        assertNull(recorder.take("storageResult").exception);
        assertEquals(77, ((IntegerValue) readBack(die, 0)).value);

        // Three ints write a vector record, whose components are read back in x, y, z order.
        DiceController.writePStorageValue(die, 1, -4, 5, 1000);
        assertNull(recorder.take("storageResult").exception);
        Vector3Value vector = (Vector3Value) readBack(die, 1);
        assertArrayEquals(new int[] {-4, 5, 1000},
                new int[] {vector.value.x, vector.value.y, vector.value.z});

        DiceController.writePStorageValue(die, 2, "forty-two");
        assertNull(recorder.take("storageResult").exception);
        assertEquals("forty-two", ((String32Value) readBack(die, 2)).value);

        // After a reset, record 0 reads back its default of 42 instead of the 77 written above.
        DiceController.resetPStorage(die);
        assertNull(recorder.take("storageResult").exception);
        assertEquals(42, ((IntegerValue) readBack(die, 0)).value);
    }

    @Test
    public void refusedCallsSendNothing() throws Exception {
        Die die = connected();
        // Before initialization there are no descriptions, so every handle is out of range.
        DiceController.readPStorageValue(die, 0);
        assertTrue(recorder.take("storageResult").exception.getMessage().contains("out of"));
        DiceController.initializePStorageCommunication(die);
        recorder.take("storageInitialized");
        // The initialization write is kept so that the last line can check, by identity, that no
        // later write under 518 replaced it.
        byte[] init = standIn.lastWrite(518);

        // Handle 5 is one past the five records, so it is out of range as well.
        DiceController.writePStorageValue(die, 5, 1);
        assertTrue(recorder.take("storageResult").exception.getMessage().contains("out of"));
        DiceController.readPStorageValue(die, 4);
        assertEquals("Record 4 is not readable", recorder.take("storageResult").exception.getMessage());
        DiceController.writePStorageValue(die, 3, 1);
        assertEquals("Record 3 is not writable", recorder.take("storageResult").exception.getMessage());
        // 101 is one past the upper limit of 100, and the -1 below is one under the lower limit of
        // 0.
        DiceController.writePStorageValue(die, 0, 101);
        assertEquals("Value exceeds upper limit - 100", recorder.take("storageResult").exception.getMessage());
        DiceController.writePStorageValue(die, 0, -1);
        assertEquals("Value exceeds lower limit - 0", recorder.take("storageResult").exception.getMessage());
        // Vector limits are checked per component; a z of -1001 is one below -1000.
        DiceController.writePStorageValue(die, 1, 0, 0, -1001);
        assertEquals("Value z exceeds lower limit - -1000", recorder.take("storageResult").exception.getMessage());
        DiceController.writePStorageValue(die, 2, null);
        assertEquals("Value cannot be null", recorder.take("storageResult").exception.getMessage());
        // Each refusal produced exactly one event, so none is left over.
        assertFalse(recorder.has("storageResult"));
        assertTrue(init == standIn.lastWrite(518));
    }
}
