/*
 * Loads the chat sound effects into the application's SoundPool and maps a chat message's type to
 * the matching sound ID. init must run before getSoundId, since every ID field starts at
 * INVALID_ID and the emoticon map starts empty. Emoticon sounds come from the two-dimensional
 * EmoticonSoundArray inherited from Constant.
 */
package com.garderex.PenPen.sound;

import com.garderex.PenPen.PpApplication;
import com.garderex.PenPen.R;
import com.garderex.PenPen.activity.Constant;
import com.garderex.PenPen.chat.PpMessage;

import java.util.HashMap;
import java.util.Map;

public class SoundManager extends Constant{

	/**
	 * Sentinel held by each sound field until init replaces it with the ID that SoundPool.load
	 * returns.
	 */
	public static final int INVALID_ID = 0x0fffffff;

	private static final Map<Integer, Integer> emoticonSoundIdMap = new HashMap<Integer, Integer>();
	private static int birdSoundId = INVALID_ID;
	private static int bubbleSoundId = INVALID_ID;
	private static int eventSoundId = INVALID_ID;
	private static int helloSoundId = INVALID_ID;
	private static int imageSoundId = INVALID_ID;
	private static int screentshotSoundId = INVALID_ID;
	private static int textSoundId = INVALID_ID;
	private static int unknowSoundId = INVALID_ID;

	public static void init() {

		for (int i = 0; i < EmoticonSoundArray.length; i++) {
			for (int j = 0; j < EmoticonSoundArray[i].length; j++) {
				int id = PpApplication.getInstance().getSoundPool()
						.load(PpApplication.getInstance()
								.getApplicationContext(),
								EmoticonSoundArray[i][j], 0);
				// Keys encode row and column as i*10+j, so row 2, column 3 is stored under 23,
				// which getSoundId reaches with a content index of 24.
				int index = i * 10 + j;
				emoticonSoundIdMap.put(index, id);
			}
		}
		
		// bubbleSoundId takes the bird ID here only briefly; the next statement overwrites it with
		// the bubble sound.
		birdSoundId = bubbleSoundId = PpApplication.getInstance().getSoundPool()
				.load(PpApplication.getInstance().getApplicationContext(),
						R.raw.chat_bird, 0);
		
		bubbleSoundId = PpApplication.getInstance().getSoundPool()
				.load(PpApplication.getInstance().getApplicationContext(),
						R.raw.chat_bubble, 0);
	
		eventSoundId = PpApplication.getInstance().getSoundPool()
				.load(PpApplication.getInstance().getApplicationContext(),
						R.raw.chat_event, 0);
	
		helloSoundId = PpApplication.getInstance().getSoundPool()
				.load(PpApplication.getInstance().getApplicationContext(),
						R.raw.chat_hello, 0);

		imageSoundId = PpApplication.getInstance().getSoundPool()
				.load(PpApplication.getInstance().getApplicationContext(),
						R.raw.chat_image, 0);
		
		screentshotSoundId = PpApplication.getInstance().getSoundPool()
				.load(PpApplication.getInstance().getApplicationContext(),
						R.raw.chat_screenshot, 0);
		
		textSoundId = PpApplication.getInstance().getSoundPool()
				.load(PpApplication.getInstance().getApplicationContext(),
						R.raw.chat_text, 0);
		
		unknowSoundId = PpApplication.getInstance().getSoundPool()
				.load(PpApplication.getInstance().getApplicationContext(),
						R.raw.chat_unknow, 0);
	}

	public static int getSoundId(PpMessage ppMessage) {

		int soundId = 0;
		// When init has not filled the map, an emoticon message falls through to the final else
		// and gets the unknown-sound ID, which is still INVALID_ID at that point.
		if ("emoticon".equals(ppMessage.getType()) && emoticonSoundIdMap.size() > 0) {
			// The content index is one higher than the map key, hence the subtraction before the
			// lookup.
			soundId = emoticonSoundIdMap.get(ppMessage.getContent().getIndex() - 1);

		}
		else if("bird".equals(ppMessage.getType())){
			soundId = birdSoundId;
		}
		else if("event".equals(ppMessage.getType())){
			soundId = eventSoundId;
		}	
		else if("hello".equals(ppMessage.getType())){
			soundId = helloSoundId;
		}
		else if("image".equals(ppMessage.getType())){
			soundId = imageSoundId;
		}
		else if("screenshot".equals(ppMessage.getType())){
			soundId = screentshotSoundId;
		}
		else if("text".equals(ppMessage.getType())){
			soundId = textSoundId;
		}
		else{
			// Any type not listed above, null included, gets the unknown sound.
			soundId = unknowSoundId;
		}
		
		return soundId;
	}
}
