/*
 * Shows one picture from the "imageUrl" extra. Tapping the image closes the screen. A URL longer
 * than five characters is loaded through AsyncBitmapLoader, and the result is passed to
 * getSmallBitmap with the screen width and height before it is displayed. Anything else shows the
 * app icon instead.
 */
package com.garderex.PenPen.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.garderex.PenPen.R;
import com.garderex.PenPen.utils.AsyncBitmapLoader;

/**
 * 展示图片详细
 * 
 */
public class ShowBigPicture extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_big_picture);
		Intent intent = this.getIntent();
		final String imageUrl = (String) intent.getExtras().get("imageUrl");
		final ImageView imageView = (ImageView) findViewById(R.id.image);
		

		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 获取屏幕的宽高
		final int width = getWindowManager().getDefaultDisplay().getWidth();
		final int height = getWindowManager().getDefaultDisplay().getHeight();
         // The length test sends null, empty and very short values, for example "abc", to the icon
         // branch rather than to the loader.
         if(imageUrl!=null&&imageUrl.length()>5){	
		// 异步加载图片
		AsyncBitmapLoader.getInstance().loadBitmapEx(imageView, imageUrl,
				new AsyncBitmapLoader.ImageCallBack() {
					@Override
					public void imageLoad(ImageView imageView, Bitmap bitmap) {
						// When the callback gets a null bitmap, the view is left unchanged.
						if (bitmap != null) {
							imageView.setImageBitmap(AsyncBitmapLoader
									.getInstance().getSmallBitmap(bitmap,
											width, height));
						}
					}
				});
         }else{
        	 
        	 imageView.setImageResource(R.drawable.penpen_icon);
        	 
         }
	}
}
