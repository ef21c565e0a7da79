/*
 * Exposes MyWallpaperService unchanged under the Wallpaper class name.
 */
package alpha.thunderstorm.free.livewallpaper;

import alpha.thunderstorm.free.livewallpaper.service.MyWallpaperService;

public class Wallpaper extends MyWallpaperService {
}
