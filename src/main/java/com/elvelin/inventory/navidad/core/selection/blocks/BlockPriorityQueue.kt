/*
 * Ranks mediation blocks by the clearing value of each block's current winner and returns the
 * first block result that produces a winner. buildPriority must run first: it processes each
 * block, passing in the winner of the current queue head, and then enqueues it. processBestBlocks
 * then drains the queue best-first and gives a block without a loaded processor one more
 * processing run. Once a winner is found, every remaining block is reported with false. The lazily
 * created queue is shared by both calls.
 */
package com.elvelin.inventory.navidad.core.selection.blocks

import android.app.Activity
import com.elvelin.inventory.navidad.core.selection.context.SelectionContext
import com.elvelin.inventory.navidad.core.selection.context.SelectorControllerContext
import com.elvelin.inventory.navidad.logging.logger
import java.util.Comparator
import java.util.PriorityQueue

class BlockPriorityQueue(
  val selectionContext: SelectionContext,
  val selectorControllerContext: SelectorControllerContext
) {

  private val mediationBlockComparator = Comparator<MediationBlock> { pb1, pb2 ->
    compareBlocks(pb1, pb2)
  }

  private val priorityQueue by lazy {
    PriorityQueue(QUEUE_CAPACITY, mediationBlockComparator)
  }

  fun buildPriority(
    activity: Activity,
    blocks: List<MediationBlock>?,
    sendEvent: (MediationBlock) -> Unit
  ) {
    logger().debug("[Block][${selectionContext.adType}] - Building priority queue")
    blocks?.forEach { block ->
      sendEvent(block)
      // The head holds the highest clearing value seen so far; this is null for the first block.
      val queueWinner = priorityQueue.peek()?.currentWinner
      block.process(activity, selectionContext, selectorControllerContext, queueWinner)
      // The block is added after processing, so its position reflects the winner it just computed.
      priorityQueue.add(block)
    }
  }

  fun processBestBlocks(
    activity: Activity,
    sendEvent: (MediationBlock, Boolean) -> Unit
  ): MediationBlockResult? {
    logger().debug("[Block][${selectionContext.adType}] - Processing priority queue")
    var winner: MediationBlockResult? = null
    while (priorityQueue.isNotEmpty()) {
      // Blocks that have no winner come out after all valued blocks.
      val block = priorityQueue.poll() ?: break
      winner?.let {
        sendEvent(block, false)
      } ?: run {
        logger().debug("[Block][${selectionContext.adType}] - Priority queue returned the most optimal block [${block.blockType}]")
        if (block.hasLoadedProcessor) {
          sendEvent(block, true)
          winner = block.currentWinner
          winner?.let {
            logger().debug("[Block][${selectionContext.adType}][${block.blockType}] - Block returned processor ${winner?.mostValuableProcessor?.adAdapter?.adProviderId}")
          }
        } else {
          logger().debug("[Block][${selectionContext.adType}][${block.blockType}] - Block didn't load on first run, processing second time")
          // The second run passes no competing winner.
          block.process(activity, selectionContext, selectorControllerContext, null)
          winner = block.currentWinner
          if (winner != null) {
            logger().debug("[Block][${selectionContext.adType}][${block.blockType}] - Block returned processor ${winner?.mostValuableProcessor?.adAdapter?.adProviderId}")
            sendEvent(block, true)
          } else {
            logger().debug("[Block][${selectionContext.adType}][${block.blockType}] - Block failed to load")
            sendEvent(
              block,
              false
            )

          }
        }
      }
    }
    // The result is null when the queue was empty or no block produced a winner.
    return winner
  }

  private fun compareBlocks(
    pb1: MediationBlock,
    pb2: MediationBlock
  ): Int {
    val winnerPb1 = pb1.currentWinner?.clearingValue
    val winnerPb2 = pb2.currentWinner?.clearingValue
    return if (winnerPb1 != null && winnerPb2 != null) {
      // The order is reversed so higher values come first: with pb1 at 5.0 and pb2 at 3.0, the
      // result is negative and pb1 leads.
      winnerPb2.compareTo(winnerPb1)
    } else {
      // one of them is null so we determine based on the null
      if (winnerPb1 == null && winnerPb2 == null) {
        // no winners winning
        0
      } else if (winnerPb1 == null) {
        1
      } else {
        // pb2 winnerPb2 is null, so pb1 wins
        -1
      }
    }
  }

  companion object {
    /**
     * This is only the initial capacity; the queue grows past it.
     */
    private const val QUEUE_CAPACITY = 10
  }
}
