/*
 * Runs on the canvas timer every 100 ms and drives the game loop. It skips the tick while the
 * canvas is hidden or painting, and only repaints while no screen is current or a switch is
 * running. Otherwise it applies a deferred screen switch or updates the screens and requests a
 * repaint. It also counts frames per second.
 */
package Engine;

import java.util.TimerTask;

/**
 * 渲染任务类，继承自TimerTask用于定时执行游戏渲染更新
 * 负责控制游戏画面的刷新和屏幕切换逻辑
 */
class RenderTask extends TimerTask
{
    // 关联的游戏画布对象
  private final GameCanvas owner;
  
  RenderTask(GameCanvas owner)
  {
    this.owner = owner;
  }
  /**
   * 执行渲染任务的核心方法
   * 包含屏幕状态检查、更新逻辑处理和渲染执行
   */
  public void run()
  {
    try
    {
        // 如果窗口不可见，直接返回
      if (!this.owner.visible) {
        return;
      }
        // 如果正在绘制，避免重复绘制
      if (this.owner.painting) {
        return;
      }
        // 如果当前屏幕未设置或正在切换屏幕，重新绘制窗口
      if ((this.owner.currentScreen == null) || (this.owner.switching))
      {
        this.owner.repaint();
        return;
      }
        // 如果有等待切换的屏幕ID，执行屏幕切换
      if (this.owner.pendingScreenId != -1)
      {
        // updating is false here, so switchScreen runs the switch now instead of deferring it
        // again; this tick does no update.
        this.owner.switchScreen(this.owner.pendingScreenId);
        this.owner.pendingScreenId = -1;
        return;
      }
        // 标记正在更新状态，记录更新开始时间
      this.owner.updating = true;
      // updating stays true through updateScreens, so a switch requested from inside an update
      // lands in pendingScreenId.
      this.owner.lastUpdateTime = System.currentTimeMillis();
      this.owner.updateScreens();
      // 执行重绘操作
      this.owner.repaint();
      
        // 计算更新耗时
      this.owner.lastUpdateDuration = (System.currentTimeMillis() - this.owner.lastUpdateTime);
      // 结束更新状态
        this.owner.updating = false;
        // 帧计数器加1
        this.owner.frameCounter += 1L;
        // 每秒更新一次FPS计数和帧率
      if (this.owner.lastUpdateTime - this.owner.lastFpsTime > 1000L)
      {
        // lastFpsTime starts at 0, so the first tick sets fps to 1; after that, with exact 100 ms
        // ticks, 11 frames pass before more than 1000 ms have elapsed.
        this.owner.fps = this.owner.frameCounter;
        this.owner.frameCounter = 0L;
        this.owner.lastFpsTime = this.owner.lastUpdateTime;
        this.owner.secondCounter = (byte)(this.owner.secondCounter + 1);
      }
        // 秒计数器超过5时归零
      if (this.owner.secondCounter > 5) {
        // The counter reaches 6 only until this reset, so readers see 0 to 5.
        this.owner.secondCounter = 0;
      }
    }
    catch (Exception err) {
      // updating is cleared on failure so later switch requests are not deferred forever.
      this.owner.updating = false;
      System.out.println(new StringBuffer().append("RenderTask:").append(err.toString()).toString());
    }
  }
  
}
