package flow.slots

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * A pool of slots which can be individually allocated by collectors.
 * Every slot can either be allocated or free.
 * -- Allocated means it is currently in use by a single collector.
 * -- Free means it can be atomically allocated by a collector.
 */
abstract class SlotPool {
    /**
     * Holds a list of allocated slots. Guarded with lock.
     */
    protected var slots: Array<AbstractSharedFlowSlot<*>?>? = null
        private set

    /**
     * Number of allocated slots. Guarded with lock.
     */
    private var allocatedCount = 0

    /**
     * "Next" pointer to perform a round-robin slot allocation. Guarded with lock.
     */
    private var nextIndex = 0

    protected abstract fun createSlot(): AbstractSharedFlowSlot<*>

    protected abstract fun createSlotArray(size: Int): Array<AbstractSharedFlowSlot<*>?>

    @Suppress("UNCHECKED_CAST")
    protected fun allocateSlot(): AbstractSharedFlowSlot<*> {
        // Allocate a slot, may need to create it
        val slot: AbstractSharedFlowSlot<*>
        // Slot array, counts and each slot's allocate call all run under this pool's monitor.
        synchronized(this) {
            val curSlots = slots.let { curSlots ->
                // Init if needed.
                if (curSlots == null) {
                    createSlotArray(MIN_SLOT_COUNT).also {
                        slots = it
                    }
                } else if (allocatedCount >= curSlots.size) {
                    curSlots.copyOf(curSlots.size * 2).also {
                        slots = it
                    }
                } else {
                    curSlots
                }
            }
            // The search starts where the last success ended, spreading allocations round-robin.
            var index = nextIndex
            while (true) {
                // Loop through the slots to find a free slot.
                val curSlot = curSlots[index]
                    ?: createSlot().also { curSlots[index] = it }

                index++

                if (index >= curSlots.size) {
                    index = 0
                }

                // A slot that is already held returns false here and the search moves on.
                if ((curSlot as AbstractSharedFlowSlot<Any>).allocate(this)) {
                    // Pointer only gets updated on success.
                    nextIndex = index
                    slot = curSlot
                    break
                }
            }
            allocatedCount++
        }

        return slot
    }

    @Suppress("UNCHECKED_CAST")
    protected fun freeSlot(slot: AbstractSharedFlowSlot<*>) {
        // Continuations are collected under the lock but resumed after it, so resumed code never
        // runs while holding the monitor.
        val resumeList: Array<Continuation<Unit>?>
        synchronized(this) {
            allocatedCount--
            if (allocatedCount == 0) {
                // Once empty, the search restarts from the front of the array.
                nextIndex = 0
            }
            // Pass free to the slot.
            resumeList = (slot as AbstractSharedFlowSlot<Any>).freeLocked(this)
        }
        for (cont in resumeList) {
            cont?.resume(Unit)
        }
    }

    companion object {
        private const val MIN_SLOT_COUNT = 2
    }
}
