/*
 * Draws map markers for MapClusterItem objects as bitmaps: an orange filled circle with a black
 * ring and a white bold number centered on it. The constructor builds one off-screen FrameLayout
 * holding a TextView, and renderCountIcon reuses these two views for every marker by setting the
 * text, then measuring, laying out and drawing them into a new bitmap. Single items get the number
 * 1 and clusters get their size; groups of one item render as plain items. setTextSize changes the
 * label for every icon rendered afterwards.
 */
package app.map.cluster;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

/**
 * 支持聚合显示，并显示Cluster/ClusterItem中数量的Render（渲染器）
 * 
 * @param <E> ClusterItem中的业务数据信息
 */
public class ClusterRenderer<E> extends DefaultClusterRenderer<MapClusterItem<E>>
{
	/** 自定义用来显示数字的容器 */
	private FrameLayout container;
	
	/** 自定义用来显示数字的 {@link TextView} */
	private TextView countLabel;
	
	public ClusterRenderer(Context context, GoogleMap map, ClusterManager<MapClusterItem<E>> clusterManager) 
	{
		super(context, map, clusterManager);
		
		final Paint paint = new Paint();
		
		container = new FrameLayout(context) {
			@Override
			protected void onDraw(Canvas canvas) 
			{
	    		super.onDraw(canvas);
	    		// The radius is 90% of half the canvas width so the ring stays inside the bitmap;
	    		// the stroke is r/12 and at least 1 px, e.g. width 44 gives r 19.8 and stroke 1.
	    		float center = canvas.getWidth() / 2;
	    		float r = 0.9f * center;
	    		// 填充图标圆圈线宽
	    		int strokeWidth = (int) (r / 12.0f);
	    		if (strokeWidth < 1) {
	    			strokeWidth = 1;
	    		}
				paint.setStyle(Paint.Style.FILL);
    			paint.setAntiAlias(true);
    			paint.setColor(0xFFFF3F00);
    			canvas.drawCircle(center, center, r, paint);
	    			
	    		paint.setStyle(Paint.Style.STROKE);
    			paint.setColor(Color.BLACK);
    			paint.setStrokeWidth(strokeWidth);
    			canvas.drawCircle(center, center, r, paint);
			}
		};
		container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		countLabel = new TextView(context);
		FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		labelParams.gravity = Gravity.CENTER;
		countLabel.setLayoutParams(labelParams);
		countLabel.setTextColor(Color.WHITE);
		// 设置加粗
		countLabel.setTypeface(Typeface.DEFAULT_BOLD);
		
		container.addView(countLabel);
		
		// 默认标记上显示数字的字体大小为20.0f
		setTextSize(20.0f);
	}
	
	private Bitmap renderCountIcon(int count) {
		countLabel.setText(String.valueOf(count));
		// UNSPECIFIED lets the label measure to its natural text size; the same spec is passed for
		// both width and height.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		container.measure(widthSpec, widthSpec);
		
		int measureWidth = countLabel.getMeasuredWidth();	
		int measureHeight = countLabel.getMeasuredHeight();
		
		// 根据计算将标注设置成正方形。然后圆形显示。
		int width = measureWidth;
		// Builds a square side from the label: take the larger of 1.1 times the width and the
		// height, then multiply by 1.1 again, truncating to int at each step. A 30x40 label gives
		// 40, then 44; a 50x40 label gives 55, then 60.
		if ((int) (width * 1.1f) > measureHeight) {
			width *= 1.1f;
		} else {
			width = measureHeight;
		}
		width *= 1.1f;
		int height = width;
		
		// Layout must follow measure and come before draw so that the gravity-centered label sits
		// in the middle of the square.
		container.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.TRANSPARENT);
		Canvas canvas = new Canvas(bitmap);
		container.draw(canvas);

		return bitmap;
	}
	
	public void setTextSize(float textSize) {
		countLabel.setTextSize(textSize);
	}
	
	@Override
	protected void onBeforeClusterItemRendered(MapClusterItem<E> clusterItem, MarkerOptions markerOptions)
	{
		// Anchoring at the center puts the circle's middle on the item's position instead of its
		// bottom edge.
		markerOptions.anchor(0.5f, 0.5f);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(renderCountIcon(1)));
	}
	
	@Override
	protected void onBeforeClusterRendered(
			Cluster<MapClusterItem<E>> cluster,
			MarkerOptions markerOptions)
	{
		markerOptions.anchor(0.5f, 0.5f);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(renderCountIcon(cluster.getSize())));
	}
	
	@Override
	protected boolean shouldRenderAsCluster(Cluster<MapClusterItem<E>> cluster)
	{
		// 多于一个元素时才按聚合显示
        return cluster.getSize() > 1;
	}
}
