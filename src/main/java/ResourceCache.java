/*
 * Keeps four in-memory caches, for sprite sheets, images, raw bytes and decoded text, each held as
 * parallel static arrays whose entries share one index. Each load method first scans its name
 * array linearly and returns the cached entry on a match. On a miss it reads the resource, and
 * when cacheId is zero or more it grows every array of that cache by one and stores the new entry
 * at the end. clear drops all four caches at once, so later loads read everything from the
 * resources again.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Image;

public final class ResourceCache
{
	// ---- 精灵缓存 ----
	private static SpriteSheet[] sprites = null; // 精灵帧序列缓存
	private static String[] spriteNames = null; // 精灵文件名
	/**
	 * Holds the mirrorX value each cached sheet was loaded with; under a positive render mode only
	 * a sheet with the same mirroring is reused.
	 */
	private static boolean[] spriteMirrored = null;
	/**
	 * Once an entry is handed out it stays marked, so under a positive render mode each cached
	 * sheet is handed out at most once until clear.
	 */
	private static boolean[] spriteUsed = null; // 是否使用过
	private static byte[] spriteCacheIds = null; // 精灵缓存ID

	// ---- 图片缓存 ----
	private static Image[] images = null; // 图片缓存
	private static String[] imageNames = null; // 图片文件名
	private static byte[] imageCacheIds = null; // 图片缓存ID

	/**
	 * Counts only images that were added to the cache; a 32x16 image adds 512.
	 */
	private static int totalPixels = 0; // 已加载的图片总像素数

	// ---- 原始资源缓存 ----
	private static byte[][] rawData = null; // 原始资源数据
	private static String[] dataNames = null; // 原始资源文件名
	private static byte[] dataCacheIds = null; // 原始资源缓存ID

	// ---- 文本资源缓存 ----
	private static String[] texts = null; // 文本内容缓存
	private static String[] textNames = null; // 文本文件名
	private static byte[] textCacheIds = null; // 文本缓存ID

	/**
	 * 清除所有缓存
	 */
	public static void clear()
	{
		// With every array null, the load methods start each cache again from a one-element array
		// on their next store.
		sprites = null;
		spriteMirrored = null;
		spriteUsed = null;
		spriteCacheIds = null;
		spriteNames = null;

		images = null;
		imageNames = null;
		imageCacheIds = null;
		totalPixels = 0;

		rawData = null;
		dataNames = null;
		dataCacheIds = null;

		texts = null;
		textNames = null;
		textCacheIds = null;

		TextUtil.reset();
	}

	public static SpriteSheet loadSprite(final String fileName, final String picsDir, final int nameMaxLen)
	{
		// Passes cacheId -1, so a sheet read here is never added to the cache, though a cached
		// sheet with the same name can still be returned.
		return loadSpriteAnim(fileName, picsDir, null, null, null, null, -1, false, false, -1);
	}

	/**
	 * 加载精灵动画，优先从缓存中取
	 */
	public static SpriteSheet loadSpriteAnim(final String fileName, final String picsDir, final String[] sourceFiles, final String[] targetFiles, final int[] colorsFrom, final int[] colorsTo, final int alpha, final boolean mirrorX, final boolean mirrorY, final int cacheId)
	{
		SpriteSheet sprite = null;
		boolean loaded = false;
		int i = 0;
		// On the device model the config names here the lookup is skipped, and new sheets are kept
		// out of the cache too, so every call reads from file.
		if (!Config.deviceCheck || !Config.deviceModel.equals("N7610"))
		{
			while (sprites != null && i < sprites.length)
			{
				if (sprites[i] != null && sprites[i].fileName.equals(fileName))
				{
					// With renderMode > 0 an entry is reused only if its mirror flag matches and it
					// is not marked used; with renderMode 0 any entry with the same file name is
					// reused.
					if (Config.renderMode > 0 && mirrorX == spriteMirrored[i] && !spriteUsed[i] || Config.renderMode == 0)
					{
						sprite = sprites[i];
						spriteUsed[i] = true;
						// A cached sheet built under a different render mode is reloaded from picsDir
						// before reuse, so the caller never gets one built for another renderMode.
						if (sprite.renderMode != Config.renderMode)
						{
							sprite.load(picsDir, null, null, null, null, -1, mirrorX, false, cacheId);
						}
						loaded = true;
						break;
					}
				}
				i++;
			}
		}
		if (!loaded)
		{
			// Reached on a miss or when the lookup was skipped; if loadFile fails, the unloaded
			// sheet is still returned and nothing is cached.
			sprite = new SpriteSheet();
			if (sprite.loadFile(fileName))
			{
				sprite.load(picsDir, null, null, null, null, -1, mirrorX, false, cacheId);
				if (cacheId >= 0 && (!Config.deviceCheck || !Config.deviceModel.equals("N7610")))
				{
					if (sprites == null)
					{
						sprites = new SpriteSheet[1];
					}
					else
					{
						// Grows by exactly one slot per insert and copies the old entries, so the
						// five sprite arrays keep the same length and stay aligned by index.
						SpriteSheet[] tmp = new SpriteSheet[sprites.length + 1];
						System.arraycopy(sprites, 0, tmp, 0, sprites.length);
						sprites = tmp;
					}
					sprites[sprites.length - 1] = sprite;
					spriteNames = TextUtil.append(spriteNames, fileName);
					spriteMirrored = TextUtil.append(spriteMirrored, mirrorX);
					spriteUsed = TextUtil.append(spriteUsed, false);
					spriteCacheIds = TextUtil.append(spriteCacheIds, cacheId);
				}
			}
		}
		return sprite;
	}

	public static Image loadImage(final String fileName)
	{
		return loadCachedImage(fileName, 0);
	}

	/**
	 * 加载图片，cacheId >= 0 时加入缓存
	 */
	public static Image loadCachedImage(String fileName, final int cacheId)
	{
		int i = 0;
		Image img = null;
		boolean loaded = false;
		// 构建备用路径
		final String altPath = new StringBuffer("/pub/").append(fileName.substring(fileName.lastIndexOf('/') + 1)).toString();

		if (!TextUtil.exists(fileName))
		{
			fileName = altPath;
		}

		// The lookup uses the resolved name, so a request that fell back matches the entry stored
		// under its /pub/ path.
		while (imageNames != null && i < imageNames.length)
		{
			if (imageNames[i] != null && TextUtil.sameName(imageNames[i], fileName))
			{
				img = images[i];
				loaded = true;
				break;
			}
			i++;
		}
		if (!loaded)
		{
			img = TextUtil.loadImageFile(fileName);
			// A failed load returns null and leaves the cache untouched.
			if (img == null) return null;
			if (Config.debugLog)
			{
				System.out.println(new StringBuffer("载入新的图片:").append(fileName).toString());
			}
			// loadImage passes 0, so images requested through it are always cached; a negative
			// cacheId returns the image without storing it.
			if (cacheId >= 0)
			{
				if (images == null)
				{
					images = new Image[1];
				}
				else
				{
					Image[] tmp = new Image[images.length + 1];
					System.arraycopy(images, 0, tmp, 0, images.length);
					images = tmp;
				}
				images[images.length - 1] = img;
				imageNames = TextUtil.append(imageNames, fileName);
				imageCacheIds = TextUtil.append(imageCacheIds, cacheId);
				totalPixels += img.getWidth() * img.getHeight();
			}
		}
		return img;
	}

	/**
	 * 读取原始资源数据，缓存命中时返回副本
	 */
	public static byte[] loadBytes(final String fileName, final int cacheId)
	{
		int i = 0;
		byte[] data = null;
		boolean loaded = false;

		// 查缓存
		while (dataNames != null && i < dataNames.length)
		{
			if (dataNames[i] != null && TextUtil.sameName(dataNames[i], fileName))
			{
				byte[] tmp = new byte[rawData[i].length];
				System.arraycopy(rawData[i], 0, tmp, 0, rawData[i].length);
				data = tmp;
				loaded = true;
				break;
			}
			i++;
		}
		if (!loaded)
		{
			// .gf, .png and .jpg are told apart from every other extension; both read the pack
			// entry, else the jar resource, as they are.
			if (!fileName.toLowerCase().endsWith(".gf") && !fileName.toLowerCase().endsWith(".png") && !fileName.toLowerCase().endsWith(".jpg"))
			{
				data = TextUtil.readResource(fileName, true);
			}
			else
			{
				data = TextUtil.readResource(fileName, true);
			}
			// A failed read returns null and caches nothing.
			if (data == null) return null;
			if (cacheId >= 0)
			{
				if (rawData == null)
				{
					rawData = new byte[1][];
				}
				else
				{
					byte[][] tmp = new byte[rawData.length + 1][];
					System.arraycopy(rawData, 0, tmp, 0, rawData.length);
					rawData = tmp;
				}
				rawData[rawData.length - 1] = data;
				dataNames = TextUtil.append(dataNames, fileName);
				dataCacheIds = TextUtil.append(dataCacheIds, cacheId);
			}
		}
		return data;
	}

	/**
	 * 读取文本资源，非 .txt 文件需解密
	 */
	public static String loadText(String fileName, final boolean altExtension, final int cacheId)
	{
		int i = 0;
		String result = null;
		// The cache key is the name as requested, before any extension swap, so a later call with
		// the same name hits even when the file was found under .bin.
		final String originalName = fileName;
		boolean loaded = false;

		// 查缓存
		while (textNames != null && i < textNames.length)
		{
			if (textNames[i] != null && textNames[i].equals(fileName))
			{
				result = texts[i];
				loaded = true;
				break;
			}
			i++;
		}
		if (!loaded)
		{
			if (fileName == null || fileName.equals("")) return null;

			// 尝试 .bin 替代 .txt
			if (altExtension && fileName.endsWith(".txt"))
			{
				// With altExtension, "a.txt" is first tried as "a.bin"; if that read fails, the
				// fallback below sees .bin and tries "a.txt".
				fileName = new StringBuffer(String.valueOf(fileName.substring(0, fileName.length() - 4))).append(".bin").toString();
			}
			// 读取文件
			byte[] data = TextUtil.readResource(fileName, true);

			if (data == null)
			{
				// 尝试其他扩展名
				if (!fileName.toLowerCase().endsWith(".bin"))
				{
					// Without altExtension, "a.txt" or "a.dat" falls back to "a.bin"; a name with
					// no dot, or whose only dot is at position 0, keeps its name and is simply
					// read again.
					final int dotPos = fileName.lastIndexOf('.');
					if (dotPos > 0) fileName = new StringBuffer(String.valueOf(fileName.substring(0, dotPos))).append(".bin").toString();
					data = TextUtil.readResource(fileName, true);
				}
				else
				{
					if (!fileName.toLowerCase().endsWith(".bin")) return null;
					final int dotPos = fileName.lastIndexOf('.');
					if (dotPos > 0) fileName = new StringBuffer(String.valueOf(fileName.substring(0, dotPos))).append(".txt").toString();
					data = TextUtil.readResource(fileName, true);
				}
			}

			if (data == null) return null;

			// Only a name that still ends in .txt after the fallbacks is taken as plain text; any
			// other data is decoded in place before conversion.
			if (!fileName.toLowerCase().endsWith(".txt"))
			{
				// 解密
				if (TextUtil.cipherKey != null)
				{
					short keyIdx = 0;
					// The key is applied cyclically with byte wraparound: with a three-byte key,
					// data bytes 0, 1 and 2 use key bytes 0, 1 and 2, and byte 3 starts again at
					// key byte 0.
					for (int j = 0; j < data.length; j++)
					{
						data[j] -= TextUtil.cipherKey[keyIdx];
						if (keyIdx < TextUtil.cipherKey.length - 1)
						{
							keyIdx++;
						}
						else
						{
							keyIdx = 0;
						}
					}
				}
				else
				{
					// Without a key each byte is shifted up by 10, wrapping within the byte range.
					for (int j = 0; j < data.length; j++)
					{
						data[j] += 10;
					}
				}
			}
			// If conversion throws, the trace is printed and result stays null; that null is still
			// stored when cacheId is zero or more, so later calls get null from the cache.
			try
			{
				result = new String(data, "UTF-8");
			}
			catch (final UnsupportedEncodingException ue)
			{
				ue.printStackTrace();
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
			if (cacheId >= 0)
			{
				if (texts == null)
				{
					texts = new String[1];
				}
				else
				{
					String[] tmp = new String[texts.length + 1];
					System.arraycopy(texts, 0, tmp, 0, texts.length);
					texts = tmp;
				}
				texts[texts.length - 1] = result;
				textNames = TextUtil.append(textNames, originalName);
				textCacheIds = TextUtil.append(textCacheIds, cacheId);
			}
		}
		return result;
	}
}
