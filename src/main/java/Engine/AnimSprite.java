/*
 * Plays a frame animation. Frames are added as whole images, ImageUtil regions, horizontal strips
 * or grids, and are kept in one list. tick advances the current index according to a tick count,
 * and draw paints the frame at that index using the sprite's transform. The index becomes -1 when
 * a non-looping run or a limited loop ends. reset and setLoop(true) start again from frame 0.
 */
package Engine;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 动画精灵类，用于播放帧动画
 * 支持帧延迟、循环播放、镜像变换
 */
public final class AnimSprite
{
  /**
   * Each frame stays for frameDelay + 1 ticks, because the counter is compared before it is
   * incremented: with 3, tick sees 0, 1, 2 and 3, and the fourth call moves to the next frame.
   */
  private int frameDelay = 3;       // 帧延迟（tick数）
  private Vector frames = new Vector(); // 帧集合
  /**
   * -1 marks a finished animation; draw then paints nothing, getWidth and getHeight give 0, and
   * getIndex reports the last frame.
   */
  private int frameIndex = 0;       // 当前帧索引
  private int frameCount = 0;       // 帧总数
  private short tickCounter;        // 计时器
  private boolean loop;             // 是否循环
  private int loopCount;            // 循环计数
  /**
   * -1 means endless looping. Otherwise each wrap checks loopCount > loopLimit before incrementing
   * it, so the frames play loopLimit + 2 times: with 2, the wraps see 0, 1 and 2 and carry on, and
   * the fourth wrap sees 3 and stops.
   */
  private int loopLimit;            // 循环次数限制
  private int width;                // 帧宽度
  private int height;               // 帧高度
  private ImageUtil currentFrame;   // 当前帧对象
  private int lastIndex;            // 上一帧索引
  private int transform = 0;        // 变换类型（镜像）

  public AnimSprite()
  {
    this.frameIndex = 0;
    this.frameCount = 0;
    this.frameDelay = 3;
    this.tickCounter = 0;
    this.loop = true;
    this.lastIndex = 0;
    this.width = 0;
    this.height = 0;
    loopLimit = -1;
  }

  /**
   * 构造函数
   * @param frameDelay 帧延迟
   */
  public AnimSprite(int frameDelay)
  {
    this.frameIndex = 0;
    this.frameCount = 0;
    this.frameDelay = frameDelay;
    this.tickCounter = 0;
    this.loop = true;
    this.lastIndex = 0;
    this.width = 0;
    this.height = 0;
    loopLimit = -1;
  }
  //自动播放机制
  public void tick()
  {
    //如果已经播放完且不循环，直接返回
    if ((this.frameIndex == -1)) {
      //-1表示播放完毕
      return;
    }
    //判断计数器达到帧延迟时
    if ((this.tickCounter++ >= this.frameDelay))
    {
      //切换到下一帧
      this.frameIndex += 1;
      // In loop mode the modulo below brings the index back into range, so stepping past the last
      // frame of 4 gives 4 % 4 = 0.
      this.tickCounter = 0;
      //如果循环开启
      if (this.loop)
      {
        //是否播放到最后一帧
        if (this.frameIndex >= this.frameCount)
        {
          //有循环次数限制且超过限制
          if (this.loopLimit != -1)
          {
            //当前循环次数已超过设定的上限
            if (this.loopCount > this.loopLimit)
            {
                //立即停止循环
              setLoop(false);
              //停在最后一帧，避免取模回到起点。
              this.frameIndex = -1;
              // loop is now false; reset (the limit is set here) or setLoop(true) turns it back on
              // and restarts from frame 0.
              return;
            }
          }
          //增加循环次数计数
          this.loopCount += 1;
        }
        //取模实现循环
        this.frameIndex = this.frameIndex % this.frameCount;
      }
      else if (this.frameIndex >= this.frameCount)
      {
        //非循环模式，播放完最后一帧后停止
        this.frameIndex = -1;
      }
    }
  }

  /**
   * After dispose the frame list is null, so the sprite must not be drawn or given frames again.
   */
  public void dispose()
  {
    this.currentFrame = null;
    if (this.frames != null) {
      this.frames.removeAllElements();
    }
    this.frames = null;
    System.gc();
  }
  
  /**
   * The new frame is appended after existing ones, and width and height take its size.
   */
  public void addFrame(Image sprite)
  {
    //将整张图作为一帧加入帧集合
    if (sprite != null)
    {
      this.width = sprite.getWidth();
      this.height = sprite.getHeight();
    }
    else
    {
      this.width = 0;
      this.height = 0;
    }
    this.frameCount += 1;
    this.frames.addElement(ImageUtil.createFrame(sprite, 0, 0, this.width, this.height));
  }
  
  /**
   * A null frame is stored as null; draw skips it, and getWidth and getHeight give 0 for it.
   */
  public void addFrame(ImageUtil frame)
  {
    if (frame != null)
    {
      this.width = frame.getWidth();
      this.height = frame.getHeight();
    }
    else
    {
      this.width = 0;
      this.height = 0;
    }
    this.frameCount += 1;
    this.frames.addElement(frame);
  }
  //水平切图, sprite 精灵图 count 切多少帧
  public void addFrames(Image sprite, int count)
  {
    // A 96-pixel-wide strip with count 4 gives 24-pixel frames cut at x 0, 24, 48 and 72;
    // frameCount is set to count rather than increased, so it matches the list only when the
    // sprite starts empty.
    if (sprite != null)
    {
      //单帧宽度=图片宽度/帧数
      this.width = (sprite.getWidth() / count);
      //高度不变
      this.height = sprite.getHeight();
    }
    else
    {
      this.width = 0;
      this.height = 0;
    }
    this.frameCount = count;
    //一次切一帧，每一帧的水平偏移量 i * this.width
    for (byte i = 0; i < count; i = (byte)(i + 1)) {
      this.frames.addElement(ImageUtil.createFrame(sprite, i * this.width, 
        0, this.width, this.height));
    }
  }
  
  /**
   * Frames are appended row by row, so frame r * cols + c is the cell at row r, column c: with 3
   * columns and 2 rows, frame 4 is row 1, column 1. Integer division drops leftover pixels at the
   * right and bottom edges.
   */
  public void addGrid(Image sprite, int cols, int rows)
  {
    if (sprite != null)
    {
      this.width = (sprite.getWidth() / cols);
      this.height = (sprite.getHeight() / rows);
    }
    else
    {
      this.width = 0;
      this.height = 0;
    }
    this.frameCount = (cols * rows);
    for (byte r = 0; r < rows; r = (byte)(r + 1)) {
      for (byte c = 0; c < cols; c = (byte)(c + 1)) {
        this.frames.addElement(ImageUtil.createFrame(sprite, c * this.width, 
          r * this.height, this.width, this.height));
      }
    }
  }
 /**
  *draw(Graphics g, int x, int y)：绘制单帧（逻辑坐标）
  *draw(Graphics g, Rect rect)：绘制单帧（矩形坐标）
  *getHeight()：获取当前帧高度
  *getWidth()：获取当前帧宽度
  *setTransform(int type)：设置绘制时的变换
 **/
  public void draw(Graphics g, int x, int y)
  {
    //如果已经播放完且不循环，不绘制
    if (this.frameIndex == -1) {
      return;
    }
    // The sprite's transform is written into the frame object on every draw, so a frame shared by
    // two sprites carries the transform of whichever drew it last.
    this.lastIndex = this.frameIndex;
    //获取当前帧对象
    this.currentFrame = ((ImageUtil)this.frames.elementAt(this.lastIndex));
    if (this.currentFrame == null) {
      return;
    }
    //应用变换（镜像）
    this.currentFrame.setTransform(this.transform);
    //绘制当前帧
    this.currentFrame.draw(g, x, y);
  }
  
  public void draw(Graphics g, Rect rect)
  {
    draw(g, rect.x, rect.y);
  }
  
  public int getHeight()
  {
    if (this.frameIndex == -1 || this.frames.elementAt(this.frameIndex) == null) {
      return 0;
    }
    return ((ImageUtil)this.frames.elementAt(this.frameIndex)).getHeight();
  }
  
  public int getWidth()
  {
    if (this.frameIndex == -1 || this.frames.elementAt(this.frameIndex) == null) {
      return 0;
    }
    return ((ImageUtil)this.frames.elementAt(this.frameIndex)).getWidth();
  }
  
  public Image getFrameImage(int index)
  {
    return ((ImageUtil)this.frames.elementAt(index)).getImage();
  }
  
  public ImageUtil getFrame(int index)
  {
    return (ImageUtil)this.frames.elementAt(index);
  }
  
  /**
   * A finished animation reports frameCount - 1, its last frame, instead of -1.
   */
  public int getIndex()
  {
    if (this.frameIndex == -1) {
      return this.frameCount - 1;
    }
    return this.frameIndex;
  }
  
  public boolean isFinished()
  {
    //是否播放完毕
    return this.frameIndex == -1;
  }

  /**
   * loop is turned back on only when a loop limit is set, which undoes the stop at the end of a
   * limited run; a one-shot animation without a limit restarts from frame 0 but stays non-looping.
   */
  public void reset()
  {
    //重置动画状态
    this.frameIndex = 0;
    this.tickCounter = 0;
    this.loopCount = 0;
    if (loopLimit != -1) {
      this.loop = true;
    }
  }
  
  public void setFrameDelay(int delay)
  {
    this.frameDelay = delay;
  }
  
  /**
   * Passing true also restarts from frame 0 with the loop count cleared.
   */
  public void setLoop(boolean loop)
  {
    this.loop = loop;
    if (loop) {
      reset();
    }
  }
  
  public void setLoopLimit(int limit)
  {
    this.loopLimit = limit;
  }
  
  public void setTransform(int trans)
  {
    this.transform = trans;
  }
  
  /**
   * Indexes past the end are clamped to the last frame; a negative index is stored as given, and
   * -1 marks the animation finished.
   */
  public void setIndex(int index)
  {
    //手动设置当前帧
    if (index < this.frameCount) {
      this.frameIndex = index;
    } else {
      this.frameIndex = (this.frameCount - 1);
    }
  }
  
  public int getFrameCount()
  {
    return this.frameCount;
  }
}
