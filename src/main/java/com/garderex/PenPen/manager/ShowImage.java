/*
 * Shows an image message full-screen with a countdown. init supplies the RelativeLayout that holds
 * showImageText and showImageView; show fills it and, once the bitmap is set, starts a handler
 * that counts down one step per second and hides the layout when the count goes below zero.
 * Lifting a finger on the layout calls dismissView, which hides it and cancels pending countdown
 * messages. All state is static, so one overlay and one handler are shared by every call.
 */
package com.garderex.PenPen.manager;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garderex.PenPen.PpApplication;
import com.garderex.PenPen.R;
import com.garderex.PenPen.chat.PpMessage;
import com.garderex.PenPen.utils.AsyncBitmapLoader;

public class ShowImage
{
    /**
     * Number shown when the countdown starts.
     */
    static final int MAXTIME=5;
    private static RelativeLayout layout = null;
    /**
     * Created on the first show and reused afterwards; a Handler built without a Looper binds to
     * the looper of the thread that creates it.
     */
    private static Handler handler =null;
    private ShowImage() {}
    
    public static void init(RelativeLayout view)
    {
        layout = view;
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@SuppressWarnings("deprecation")
	public static void show(final PpMessage ppMessage)
    {
        if (layout==null)
        {
            Log.e("pp", "show error,init first");
        }
        else
        {
        	
        	final TextView textView = (TextView)layout.findViewById(R.id.showImageText);
            final ImageView image = (ImageView)layout.findViewById(R.id.showImageView);
            if(handler==null){
            	 // This handler captures the textView found in the first show call and keeps using
            	 // it on later calls.
            	 handler = new Handler() 
            	 	{ 
            		 @Override 
            		 public void handleMessage(Message msg) 
            		 { 
            			 super.handleMessage(msg); 
            			 switch(msg.what) { 
            			 case 0: 
            			 
            				// Each message carries the remaining count. With MAXTIME 5 the
            				// messages show 4, 3, 2, 1, 0, and the message carrying 0 yields -1
            				// and hides the layout, about six seconds after show.
            				int time =((Integer) msg.obj);
            				time--;
            				if(time<0)
            				{
            					layout.setVisibility(View.GONE);
            					break;
            				}
            				textView.setText(""+time);
            				Message message=new Message();
            				message.what=0;
            				message.obj=time;
            				 sendMessageDelayed(message,1000);
            					 
            				break; 
            			 default: 
            				 break; 
            			 } 
            		 } 
            		 }; 
            }
            textView.setText(MAXTIME+"");
            layout.setOnTouchListener(new View.OnTouchListener() {
                
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Consumes every touch by returning true, but dismisses only when the finger
                    // lifts.
                    if(event.getAction() == MotionEvent.ACTION_UP)
                    {
                        dismissView();
                    }
                    return true;
                }
            });
            if(ppMessage != null)
            {
                
                // A sent image loads from the local file and starts the countdown at once. A
                // received image first shows the thumbnail decoded from the message content, then
                // loads the full image from the file URL and starts the countdown only when it
                // arrives.
                if(ppMessage.isSend()){
                    Bitmap bitmap = AsyncBitmapLoader.getLoacalBitmap(ppMessage.getLocalFilePath());
                    image.setImageDrawable(new BitmapDrawable(PpApplication.getInstance().getResources(),bitmap));
                    Message message=new Message();
    				message.what=0;
    				message.obj=MAXTIME;
    				 handler.sendMessageDelayed(message,1000);
                    
                }else{
                    image.setImageDrawable(new BitmapDrawable(PpApplication.getInstance().getResources(),AsyncBitmapLoader.StringToBitMap(ppMessage.getContent().getThumbnail())));
                    AsyncBitmapLoader.getInstance().loadBitmapEx(image,ppMessage.getFileUrl(),new AsyncBitmapLoader.ImageCallBack(){
                        @Override
                        public void imageLoad(ImageView imageView, Bitmap bitmap) {
                             imageView.setImageDrawable(new BitmapDrawable(PpApplication.getInstance().getResources(),bitmap));
                        	      Message message=new Message();
                  				message.what=0;
                  				message.obj=MAXTIME;
                  				 handler.sendMessageDelayed(message,1000);
                        }
                    });
                }
                // The layout becomes visible before a received full image has loaded.
                layout.setVisibility(View.VISIBLE);
            }
        
        }
        
        
    }
    /**
     * show must have run first, because it creates the handler used here.
     */
    public static void dismissView()
    {
        layout.setVisibility(View.GONE);
        handler.removeMessages(0);
    }
}
