import javax.microedition.lcdui.Graphics;

/**
 * Popped bubble, kept in a linked list. It waits for its delay,
 * then fades out through the bubble sheets; finished entries go
 * back to the free list.
 */
public final class FlyingBubble
{
  /**
   * Popping delay, then fade time, in 20-bit fixed-point seconds.
   */
  public long timeLeft;
  public static FlyingBubble activeHead;
  public static FlyingBubble freeHead;
  public byte colorIndex;
  /**
   * A new node is pushed in front of the current free list.
   */
  public FlyingBubble next = freeHead;
  public int x;
  public int y;
  public boolean popping;

  public FlyingBubble()
  {
    freeHead = this;
  }

  /**
   * Advances and draws this bubble and the rest of the chain.
   */
  public final void drawChain(Graphics g, long timePassed, FrameSet[] bubbleSheets)
  {
    FlyingBubble next = this.next;

    timeLeft -= timePassed;
    if (popping)
    {
       if (timeLeft < 0)
       {
          popping = false;
          // The fade lasts about 0.4 s, in 20-bit fixed point.
          timeLeft = 419429;
       }

       bubbleSheets[bubbleSheets.length - 1].drawFrame(g, colorIndex,
                                                     x, y);
    }
    else if (timeLeft < 0)
    {
       // This assumes the finished node is the list head. Earlier entries finish first because
       // their delays are shorter.
       activeHead = activeHead.next;
       this.next = freeHead;
       freeHead = this;
    }
    else
       bubbleSheets[(int) (timeLeft * bubbleSheets.length
                             / 419430)].drawFrame(g, colorIndex, x, y);

    if (next != null) next.drawChain(g, timePassed, bubbleSheets);
  }
}
