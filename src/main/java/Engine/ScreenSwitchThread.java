/*
 * Runs the new screen's onEnter off the timer thread, then clears the canvas's switching and
 * pending flags so ticks, keys and normal painting resume.
 */
package Engine;

/**
 * 屏幕切换线程类，在独立线程中进入新的屏幕
 */
class ScreenSwitchThread extends Thread
{
    // 该线程所属的游戏画布对象
  private final GameCanvas owner;

    // 构造函数
  ScreenSwitchThread(GameCanvas owner)
  {
    this.owner = owner;
  }
  
    // 线程执行方法，处理屏幕切换逻辑
  public void run()
  {
      // 将当前屏幕设置为活动屏幕
    this.owner.activeScreen = this.owner.currentScreen;
    // activeScreen is set for the duration of onEnter so paint can offer it paintCustom.
    this.owner.currentScreen.onEnter();
    this.owner.switching = false;
    this.owner.pendingScreenId = -1;
    this.owner.activeScreen = null;
  }
}
