/*
 * Speaks one given string in Korean as soon as the speech engine is ready. The constructor starts
 * the engine with this object as its init listener, and the engine later calls onInit
 * asynchronously, which sets the locale and queues the string, flushing anything queued before it.
 * stop, shutdown and isSpeaking pass straight through to the engine, and the progress callbacks do
 * nothing.
 */
package com.welnoza.qrhunter.utils;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.Locale;

public class TTS extends UtteranceProgressListener
        implements TextToSpeech.OnInitListener {
    private final String TAG = TTS.class.getSimpleName();
    private String strVoice;
    private TextToSpeech textToSpeech;

    public TTS(Context context, String voice) {
        strVoice = voice;
        textToSpeech = new TextToSpeech(context, this);
        textToSpeech.setOnUtteranceProgressListener(this);
    }

    public void stop() {
        textToSpeech.stop();
    }

    public void shutdown() {
        textToSpeech.shutdown();
    }

    public boolean isSpeaking() {
        return textToSpeech.isSpeaking();
    }

    @Override
    public void onInit(int status) {
        if (status != TextToSpeech.ERROR) {
            try {
                textToSpeech.setLanguage(Locale.KOREAN);
                if(textToSpeech != null){
                    // Newer platforms take the utterance id as a direct argument, while older ones
                    // only accept it through the params map below, so both paths tag the utterance
                    // with the same id.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        textToSpeech.speak(strVoice, TextToSpeech.QUEUE_FLUSH, null, "myUtteranceID");
                    } else {
                        HashMap<String, String> myHashRender = new HashMap<String, String>();
                        myHashRender.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "myUtteranceID");
                        textToSpeech.speak(strVoice, TextToSpeech.QUEUE_FLUSH, myHashRender);
                    }
                }
            } catch (Exception e){

            }
        }
    }

    @Override
    public void onStart(String utteranceId) {
    }

    @Override
    public void onDone(String utteranceId) {
    }

    @Override
    public void onError(String utteranceId) {
    }
}
