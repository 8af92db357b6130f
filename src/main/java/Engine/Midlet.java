/*
 * Starts the game as a MIDlet. The first startApp builds the GameCanvas, shows it and starts its
 * timer; later startApp calls resume it through showNotify. pauseApp hides the canvas, and exit
 * stops the timer before notifying the platform.
 */
package Engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet
  extends MIDlet
{

  public static Midlet instance;
  public GameCanvas canvas;
 
  
  public Midlet()
  {    
    //全局单例
    instance = this;
  }

  protected void destroyApp(boolean unconditional)
  {

  }

  public void exit()
  {
    if (canvas != null)
    {
      canvas.stopTimer();
      
    }
    canvas.self = null;
    canvas = null;
    instance = null;
    notifyDestroyed();
  }
  
  protected void pauseApp()
  {
    canvas.hideNotify();
  }

//MIDlet 启动GameCanvas
 
  protected void startApp()
  {

    // A null current displayable marks the first start; any later start resumes the existing
    // canvas.
    if (Display.getDisplay(this).getCurrent() == null)
    {
      canvas = new GameCanvas(this);
      //Display 管理显示类
      //获取Display对象
      Display.getDisplay(this).setCurrent(canvas);
      canvas.startTimer();
    }
    else 
    {
       canvas.showNotify();
    }
  }
}
