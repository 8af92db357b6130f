/*
 * Keeps loaded images in a static table keyed by string, so each image file is read once per key.
 * load reads an image only when its key is absent and ignores loading errors, so get then returns
 * null. getOrLoad loads on a miss, adding a leading slash to the key if needed and using that path
 * as the key.
 */
package Engine;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache
{
  private static Hashtable images = new Hashtable();
  
  public static void load(String path, String key)
  {
    try
    {
      if (!images.containsKey(key))
      {
        Image img = Image.createImage(path);
        images.put(key, img);
        img = null;
      }
    }
    catch (Exception err) {}
  }
  
  public static void loadByReversedKey(String path)
  {

    // The path is reversed and then reversed back, so the key equals the path.
    StringBuffer sb = new StringBuffer();
    for (int i = path.length() - 1; i >= 0; i--) {
      sb.append(path.charAt(i));
    }
    sb.reverse();
    load(path, sb.toString());
    sb = null;
  }

  public static void clear()
  {
    images.clear();
  }

  public static Image get(String key)
  {
    return (Image)images.get(key);
  }
  
  public static Image getOrLoad(String key)
  {

    if (images.get(key) == null)
    {

      // The slash-prefixed key is also the one read back below, so later lookups should use that
      // form.
      if (key.charAt(0) != '/') {
        // 图片以带"/"的路径为键缓存
        key = new StringBuffer().append("/").append(key).toString();
        loadByReversedKey(key);
      } else {
        loadByReversedKey(key);
      }
    }
    return (Image)images.get(key);
  }

  public static void remove(String key)
  {
    images.remove(key);
  }
}
