/*
 * TextureView-based video surface for an ijk media player. A MeasureHelper sizes the view from the
 * video size, sample aspect ratio, rotation and aspect mode. A SurfaceListener tracks the current
 * SurfaceTexture and its size and forwards created, changed and destroyed events to registered
 * RenderCallbacks. Holders created from that state bind the texture to a player, either by sharing
 * the SurfaceTexture or by wrapping it in a Surface.
 */
package player.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.ISurfaceTextureHolder;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class TextureRenderView extends TextureView implements RenderView {
	private MeasureHelper measureHelper;
	private SurfaceListener surfaceListener;

	public TextureRenderView(Context context) {
		super(context);
		initView(context);
	}

	/**
	 * The listener must be installed before the view is attached, so the first texture
	 * availability is not missed.
	 */
	private void initView(Context context) {
		this.measureHelper = new MeasureHelper(this);
		this.surfaceListener = new SurfaceListener(this);
		this.setSurfaceTextureListener(this.surfaceListener);
	}

	@Override
	public void setVideoSize(int videoWidth, int videoHeight) {
		// Zero or negative sizes are ignored, so an unknown video size leaves the previous
		// measurement in place.
		if (videoWidth > 0 && videoHeight > 0) {
			measureHelper.setVideoSize(videoWidth, videoHeight);
			requestLayout();
		}
	}

	@Override
	public void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen) {
		if (videoSarNum > 0 && videoSarDen > 0) {
			measureHelper.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
			requestLayout();
		}
	}

	@Override
	public void setAspectRatio(int aspectRatio) {
		measureHelper.setAspectRatio(aspectRatio);
		requestLayout();
	}

	@Override
	public void setVideoRotation(int degree) {
		// Rotation is both recorded for measurement and applied to the view itself.
		measureHelper.setVideoRotation(degree);
		setRotation(degree);
	}

	@Override
	public void addRenderCallback(RenderCallback callback) {
		this.surfaceListener.addCallback(callback);
	}

	@Override
	public boolean shouldWaitForResize() {
		return false;
	}

	@Override
	public void removeRenderCallback(RenderCallback callback) {
		this.surfaceListener.removeCallback(callback);
	}

	/**
	 * Wraps the listener's current texture, which is null until the texture first becomes
	 * available.
	 */
	public player.view.RenderView.SurfaceHolder getSurfaceHolder() {
		return new SurfaceHolder(this, this.surfaceListener.surfaceTexture);
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent(event);
		event.setClassName(TextureRenderView.class.getName());
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		info.setClassName(TextureRenderView.class.getName());
	}

	/**
	 * All sizing is delegated to the helper, which must already hold the video size for a
	 * meaningful result.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureHelper.doMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(measureHelper.getMeasuredWidth(), measureHelper.getMeasuredHeight());
	}

	private static final class SurfaceHolder implements player.view.RenderView.SurfaceHolder {
		private TextureRenderView owner;
		private SurfaceTexture surfaceTexture;

		public SurfaceHolder(TextureRenderView owner, SurfaceTexture surfaceTexture) {
			this.owner = owner;
			this.surfaceTexture = surfaceTexture;
		}

		@Override
		public RenderView getRenderView() {
			return owner;
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public void bindToMediaPlayer(IMediaPlayer mp) {
			if (mp == null) return;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && (mp instanceof ISurfaceTextureHolder)) {
				ISurfaceTextureHolder textureHolder = (ISurfaceTextureHolder) mp;
				owner.surfaceListener.setShouldDestroy(false);
				SurfaceTexture surfaceTexture = textureHolder.getSurfaceTexture();
				if (surfaceTexture != null) {
					owner.setSurfaceTexture(surfaceTexture);
				} else {
					textureHolder.setSurfaceTexture(this.surfaceTexture);
				}
			} else {
				mp.setSurface(openSurface());
			}
		}

		/**
		 * Each call creates a new Surface over the same texture.
		 */
		public Surface openSurface() {
			if (surfaceTexture == null) return null;
			return new Surface(this.surfaceTexture);
		}
	}

	private static final class SurfaceListener implements TextureView.SurfaceTextureListener {
		private SurfaceTexture surfaceTexture;
		private boolean shouldDestroy = true;
		private boolean sizeChanged;
		private int width;
		private int height;
		/**
		 * Used as a concurrent set: each callback maps to itself, so callbacks can be added or
		 * removed while events are dispatched.
		 */
		private Map<RenderCallback, Object> callbacks = new ConcurrentHashMap<RenderCallback, Object>();
		/**
		 * Held weakly so the listener does not keep the view alive. Holders may receive null once
		 * the view has been collected.
		 */
		private WeakReference<TextureRenderView> ownerView;

		public SurfaceListener(TextureRenderView textureView) {
			ownerView = new WeakReference<TextureRenderView>(textureView);
		}

		/**
		 * Replays the current state to a late subscriber: first onSurfaceCreated if a texture
		 * exists, then onSurfaceChanged if a size is known. For example, after a resize to
		 * 1280x720, a new callback gets onSurfaceCreated(holder, 1280, 720) and then
		 * onSurfaceChanged(holder, 0, 1280, 720).
		 */
		public void addCallback(RenderCallback object) {
			callbacks.put(object, object);
			player.view.RenderView.SurfaceHolder holder = null;
			if (surfaceTexture != null) {
				holder = new SurfaceHolder(this.ownerView.get(), surfaceTexture);
				object.onSurfaceCreated(holder, width, height);
			}
			if (sizeChanged) {
				if (holder == null) {
					holder = new SurfaceHolder(this.ownerView.get(), surfaceTexture);
				}
				object.onSurfaceChanged(holder, 0, width, height);
			}
		}

		public void setShouldDestroy(boolean shouldDestroy) {
			this.shouldDestroy = shouldDestroy;
		}

		public void removeCallback(RenderCallback object) {
			callbacks.remove(object);
		}

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
			surfaceTexture = surface;
			sizeChanged = false;
			this.width = 0;
			this.height = 0;
			player.view.RenderView.SurfaceHolder holder = new SurfaceHolder(this.ownerView.get(), surface);
			for (RenderCallback callback : callbacks.keySet()) {
				callback.onSurfaceCreated(holder, 0, 0);
			}
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			surfaceTexture = surface;
			sizeChanged = false;
			this.width = 0;
			this.height = 0;
			player.view.RenderView.SurfaceHolder holder = new SurfaceHolder(this.ownerView.get(), surface);
			for (RenderCallback callback : callbacks.keySet()) {
				callback.onSurfaceDestroyed(holder);
			}
			return shouldDestroy;
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			surfaceTexture = surface;
			sizeChanged = true;
			this.width = width;
			this.height = height;
			player.view.RenderView.SurfaceHolder holder = new SurfaceHolder(this.ownerView.get(), surface);
			for (RenderCallback callback : callbacks.keySet()) {
				callback.onSurfaceChanged(holder, 0, width, height);
			}
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {

		}
	}
}
