/*
 * Checks SourcePlus paging with a subclass that hands over two named items per load: loads append,
 * reload replaces, the end flag stops further loads, and release empties the list without a change
 * notice.
 */
package com.prirovik.videos.source.plusplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.prirovik.videos.models.LocalVideosListener;

import org.junit.Test;

import java.util.Arrays;

public class SourcePlusTest {

    /** Delivers a batch of two at once, the last one when told. */
    static class Batches extends SourcePlus<String> {
        /**
         * Counts doLoadNext calls and numbers the items, so a1 and b1 come from the first load and
         * a3 and b3 from the third.
         */
        int loads;
        boolean last;

        @Override
        protected void doLoadNext() {
            loads++;
            if (last) {
                onNoMoreData();
            }
            onDataGot(Arrays.asList("a" + loads, "b" + loads));
        }
    }

    static class Changes extends LocalVideosListener {
        int changes;

        @Override
        public void onDataChanged(SourcePlus source) {
            changes++;
        }
    }

    @Test
    public void batchesAppendAReloadReplacesThemAndReleaseEmptiesSilently() {
        Batches source = new Batches();
        Changes listener = new Changes();
        source.registerSourceListener(listener);

        source.loadNext();
        source.loadNext();
        assertEquals(Arrays.asList("a1", "b1", "a2", "b2"), source.getLists());
        source.reload();
        assertEquals(Arrays.asList("a3", "b3"), source.getLists());
        // One change notice per delivered batch: two loads and the reload make three.
        assertEquals(3, listener.changes);

        source.last = true;
        source.loadNext();
        // The fourth load flagged the end, so this fifth call returns false without reaching
        // doLoadNext, and loads stays 4.
        assertFalse(source.loadNext());
        assertEquals(4, source.loads);

        source.release();
        assertEquals(0, source.getCount());
        // The fourth batch gave the fourth notice; release adds none.
        assertEquals(4, listener.changes);
    }
}
