package kr.co.caltetec.mpx;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.List;

/**
 * Works around Universal Image Loader issue 356, where a load can end as "cancelled" although its
 * image was loaded. A cancel is turned into onLoadingComplete with the cached bitmap, or into
 * onLoadingFailed when there is none. A view that really went on to another image stays
 * cancelled.
 */
public class Bug356FixingSimpleImageLoadingListener extends SimpleImageLoadingListener {

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        ImageLoader loader = ImageLoader.getInstance();
        if (view instanceof ImageView) {
            String current = loader.getLoadingUriForView((ImageView) view);
            if (current != null && !current.startsWith(imageUri + "_")) {
                return;
            }
        }
        List<Bitmap> cached = MemoryCacheUtil.findCachedBitmapsForImageUri(imageUri, loader.getMemoryCache());
        if (!cached.isEmpty()) {
            onLoadingComplete(imageUri, view, cached.get(0));
        } else {
            onLoadingFailed(imageUri, view, new FailReason(FailReason.FailType.UNKNOWN, null));
        }
    }
}
