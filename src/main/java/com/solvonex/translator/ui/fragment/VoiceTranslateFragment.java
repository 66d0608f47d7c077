/*
 * Shows a list of past voice translations above two push-to-talk buttons, one for each language of
 * the pair stored for page 1. Pressing a button records into one file through the shared
 * AudioRecordManager. Releasing it in place stops the take, uploads the file for recognition in
 * that side's language, translates the recognized text toward the other side, speaks the
 * translation, then appends it to the list and to HistoryDao. The direction value carries which
 * side recorded from the touch handler through recognizeSpeech into translateText. Language
 * changes arrive as EventBus events, only while the fragment is started.
 */
package com.solvonex.translator.ui.fragment;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.c.d;
import com.b.a.i.e;
import com.solvonex.translator.FirebaseTracker;
import com.solvonex.translator.R;
import com.solvonex.translator.adapter.VoiceHistoryAdapter;
import com.solvonex.translator.api.LanguageList;
import com.solvonex.translator.data.HistoryDao;
import com.solvonex.translator.helper.NetworkUtils;
import com.solvonex.translator.helper.ToastUtils;
import com.solvonex.translator.model.ChooseLanguageEvent;
import com.solvonex.translator.model.ScrollStatusEvent;
import com.solvonex.translator.model.SwitchLanguageEvent;
import com.solvonex.translator.model.VoiceHistoryBean;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音界面的fragment
 */

public class VoiceTranslateFragment extends Fragment {

    private RecyclerView recyclerView;
    /**
     * Backs the adapter; appended to on load and after each translation, then scrolled to the last
     * entry.
     */
    private List<VoiceHistoryBean> historyList;
    private VoiceHistoryAdapter adapter;
    private Button sourceButton, targetButton;      //左右 2个按钮
    private Context context;
    private TextView emptyTip;          //内容列表为空时显示的提示
    private HistoryDao historyStore;      //历史记录的存储
    private LanguageList languageNames;
    private ProgressBar progressBar;        //用于显示加载的 progressBar
    private Dialog recordDialog;

    /**
     * Set in onViewCreated; every take from either button overwrites this same file, which
     * recognizeSpeech then uploads.
     */
    private String filePath = null;   //新建录音文件的路径
    private AudioRecordManager recorder;
    private int direction = 0; // 0: recording with the left button, 1: recording with the right button
    /**
     * Language codes for the left and right buttons, loaded in onCreate and replaced by the
     * language events.
     */
    private String sourceLang;
    private String targetLang;
    /**
     * Used only by the right button: an upward drag longer than this cancels the take.
     */
    private int touchSlop;  //设置手指滑动的最小距离
    private TextView tipText;   //长按时提示text
    private ImageView tipIcon;  //长按时提示icon

    /**
     * 按下左侧按钮的时间
     */
    private long pressStartTime = 0;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The recorder is a process-wide singleton. Releasing it here drops its AudioRecord, and
        // the next getInstance builds a new one.
        if (recorder != null)
            recorder.release();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // context was set in onAttach, which runs before onCreate, so it is available here.
        historyStore = HistoryDao.getInstance(context);
        languageNames = new LanguageList(context);     //某个语言简写的全称

        // Page 1 is this screen; the event handlers below also act only on events for page 1.
        ContentValues values = historyStore.getChooseLanguage(1);     //该页面左右两端的语言
        sourceLang = values.getAsString("origin");
        targetLang = values.getAsString("target");    //之前选中的语言

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // A process-wide instance; onDestroy releases it.
        recorder = AudioRecordManager.getInstance();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_voice_translate, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyTip = (TextView) view.findViewById(R.id.tv_voice_translate_tip);
        sourceButton = (Button) view.findViewById(R.id.btn_voice_translate_one);
        // languageNames was built in onCreate, which runs before onViewCreated.
        sourceButton.setText(languageNames.getDisplayName(1, sourceLang));
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_voice_translate);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        historyList = new ArrayList<>();
        adapter = new VoiceHistoryAdapter(context, historyList);
        recyclerView.setAdapter(adapter);

        // Needs the adapter and emptyTip, so it runs after both are set.
        loadHistory();      //加载历史内容

        adapter.setOnPlayClickListener(new VoiceHistoryAdapter.OnPlayClickListener() {
            @Override
            public void onPlayClick(ImageButton btn, VoiceHistoryBean bean) {

                // Left entries hold text translated into targetLang (see translateText), so they
                // are read in targetLang and right entries in sourceLang; for any other value
                // playback is skipped but the animation start below still runs.
                if (bean.getDisplayLocation() == 0) {           //0: 表示是左边则用目标语言朗读
                    btn.setImageResource(R.drawable.animator_play_voice_red);
                    playSpeech(targetLang, bean.getResult());
                } else if (bean.getDisplayLocation() == 1) {    //IF THE VOICE IS ON RIGHT
                    btn.setImageResource(R.drawable.animator_play_voice);
                    playSpeech(sourceLang, bean.getResult());
                }
                ((AnimationDrawable) btn.getDrawable()).start();
            }

        });

        targetButton = (Button) view.findViewById(R.id.btn_voice_translate_two);
        targetButton.setText(languageNames.getDisplayName(1, targetLang));
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar_voice_translate);

        filePath = context.getFilesDir() + "/audiorecord.mp3";

        // The recorder probes once here; the touch handlers then test its cached result.
        checkPermission();
        initDialog();
        // Runs after initDialog because the listeners show and dismiss recordDialog.
        bindTouchListeners();
    }

    /**
     * 判断有无RECORD_AUDIO权限
     */
    private void checkPermission() {
        // AudioRecordManager reports 0 when its start/stop probe failed; any other value counts as
        // granted.
        if (recorder.checkPermission() == 0) {
            ToastUtils.showToast(context, "no permission");
        }
    }

    /**
     * load the history data at the first time
     */
    private void loadHistory() {

        List<VoiceHistoryBean> list = historyStore.getVoiceHistory();

        // With no stored entries the list and the empty tip keep their layout visibility.
        if (list.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyTip.setVisibility(View.GONE);
            historyList.addAll(list);
            adapter.notifyDataSetChanged();
            // Scrolls to the newest entry, which is the last one.
            recyclerView.scrollToPosition(historyList.size() - 1);
        }

    }

    /**
     * 将text 用 speech 朗读出来
     */
    private void playSpeech(String language, String textToSpeak) {

        try {

            // The player streams from a URL built from the text and language, sending the headers
            // below with the request.
            String url = com.speech.tts.client.TtsUrlBuilder.buildAudioUrl(textToSpeak, language);

            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/x-www-form-urlencoded");
            headers.put("Ocp-Apim-Subscription-Key", "YOUR_TRANSLATOR_SUBSCRIPTION_KEY");

            // Each call creates a new MediaPlayer, released when playback completes. Playback
            // starts only once async preparation finishes, and a failure in setting the source is
            // only printed.
            MediaPlayer player = new MediaPlayer();
            player.reset();
            player.setDataSource(getActivity(), Uri.parse(url), headers);
            player.prepareAsync();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {

                    mediaPlayer.start(); // there we start player when its prepared
                }

            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Both buttons follow one gesture: down starts a take, move switches the dialog tip between
     * the move-up and release texts, up stops the take and then either processes or discards it.
     * They differ in how a cancel is detected: the left button checks whether the finger is still
     * over the button, the right whether it moved up by more than touchSlop.
     */
    private void bindTouchListeners() {

        sourceButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // Without a network every event is consumed here, so no take is started.
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    ToastUtils.showToast(context, context.getResources().getString(R.string.no_network_connection));
                    return true;
                }

                // The button's on-screen bounds, compared with raw screen coordinates below.
                RectF rect = getViewRect(view);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Kept for the press-duration event logged on release.
                        pressStartTime = System.currentTimeMillis();
                        FirebaseTracker.getInstance(context).logEvent("MainAcivity_Voice", "录音", languageNames.getDisplayName(1, sourceLang));
                        // The take carries this value on to translateText, which picks the
                        // from/to languages and the side the result is shown on by it.
                        direction = 0;
                        // Starts only when the recorder is stopped or not initialized; while it is
                        // recording, this press starts nothing.
                        if (recorder.getRecordState() == AudioRecord.RECORDSTATE_STOPPED
                                || recorder.getRecordState() == AudioRecord.STATE_UNINITIALIZED) {
                            recordDialog.show();
                            // Scrolling is switched off through EventBus for the length of the
                            // take and switched back on at release.
                            ScrollStatusEvent scrollStatusEvent = new ScrollStatusEvent();
                            scrollStatusEvent.setScroll(false);
                            EventBus.getDefault().post(scrollStatusEvent);
                            recorder.startRecording(filePath);
                            return true;
                        } else
                            return false;

                    case MotionEvent.ACTION_UP:

                        // For example a press at 1000 ms released at 3500 ms logs 2500.
                        long pressDur = System.currentTimeMillis() - pressStartTime;
                        FirebaseTracker.getInstance(context).logEvent("录音界面", "录音时长", pressDur);

                        // The dialog can already be gone, since it cancels on a touch outside, so
                        // the scroll-on event is posted only if it was still showing.
                        if (recordDialog.isShowing()) {
                            recordDialog.dismiss();
                            ScrollStatusEvent scrollStatusEvent = new ScrollStatusEvent();
                            scrollStatusEvent.setScroll(true);
                            EventBus.getDefault().post(scrollStatusEvent);
                        }

                        // Release over the button keeps the take; release elsewhere only stops
                        // recording and the file is not sent.
                        if (rect.contains(event.getRawX(), event.getRawY())) {
                            if (recorder.checkPermission() != 0) {
                                recorder.stopRecording();
                                File recordedFile = new File(filePath);
                                // A missing or empty file means nothing was recorded, so the user
                                // gets a toast instead of a request.
                                if (recordedFile.exists() && recordedFile.length() > 0) {
                                    FirebaseTracker.getInstance(context).logEvent("MainAcivity_Voice", "录音成功", languageNames.getDisplayName(1, sourceLang));
                                    progressBar.setVisibility(View.VISIBLE);
                                    // direction is still 0 from this press's ACTION_DOWN.
                                    recognizeSpeech(direction);
                                } else
                                    Toast.makeText(context, "you seem no talking", Toast.LENGTH_SHORT).show();

                                return true;
                            } else
                                return false;
                        } else
                            recorder.stopRecording();
                        break;

                    case MotionEvent.ACTION_MOVE:

                        // While the finger is over the button the move-up tip shows, and off it
                        // the release tip.
                        if (recorder.checkPermission() != 0) {
                            if (rect.contains(event.getRawX(), event.getRawY()))
                                showMoveUpTip();
                            else
                                showReleaseTip();
                        } else
                            return false;

                        return true;
                    default:
                        break;
                }

                return false;
            }

        });

        targetButton.setOnTouchListener(new View.OnTouchListener() {
            // Y of the press relative to the button, kept for the move and release tests.
            float downY = 0;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // As on the left button: with no network the event is consumed and nothing starts.
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    ToastUtils.showToast(context, context.getResources().getString(R.string.no_network_connection));
                    return true;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        FirebaseTracker.getInstance(context).logEvent("MainAcivity_Voice", "录音", languageNames.getDisplayName(1, targetLang));
                        // Marks the take as right side: it is recognized in targetLang and
                        // translated into sourceLang.
                        direction = 1;
                        downY = event.getY();
                        if (recorder.getRecordState() == AudioRecord.RECORDSTATE_STOPPED
                                || recorder.getRecordState() == AudioRecord.STATE_UNINITIALIZED) {
                            recordDialog.show();
                            ScrollStatusEvent scrollStatusEvent = new ScrollStatusEvent();
                            scrollStatusEvent.setScroll(false);
                            EventBus.getDefault().post(scrollStatusEvent);
                            recorder.startRecording(filePath);
                            return true;
                        } else
                            return false;

                    case MotionEvent.ACTION_UP:
                        if (recordDialog.isShowing()) {
                            recordDialog.dismiss();
                            ScrollStatusEvent scrollStatusEvent = new ScrollStatusEvent();
                            scrollStatusEvent.setScroll(true);
                            EventBus.getDefault().post(scrollStatusEvent);
                        }
                        // Only an upward drag counts: with touchSlop 24 px, down at y 100 and up
                        // at y 60 gives 40 > 24 and cancels; any downward drag gives a negative
                        // value and keeps the take.
                        if (downY - event.getY() <= touchSlop) {
                            if (recorder.checkPermission() != 0) {
                                recorder.stopRecording();
                                File recordedFile = new File(filePath);
                                if (recordedFile.exists() && recordedFile.length() > 0) {
                                    FirebaseTracker.getInstance(context).logEvent("MainAcivity_Voice", "录音成功",
                                            languageNames.getDisplayName(1, targetLang));
                                    progressBar.setVisibility(View.VISIBLE);
                                    recognizeSpeech(direction);
                                } else
                                    Toast.makeText(context, "you seem no talking", Toast.LENGTH_SHORT).show();

                                return true;
                            } else
                                return false;
                        } else
                            recorder.stopRecording();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // The same distance test as at release decides which tip shows.
                        if (recorder.checkPermission() != 0) {
                            if (downY - event.getY() <= touchSlop)
                                showMoveUpTip();
                            else
                                showReleaseTip();
                        } else
                            return false;

                        return true;
                    default:
                        break;
                }

                return false;
            }

        });

    }

    /**
     * Left and top come from the view's screen position, right and bottom add its width and
     * height, so a 200 by 80 view at (40, 900) gives (40, 900, 240, 980).
     */
    public RectF getViewRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new RectF(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /**
     * Must run before bindTouchListeners, which use recordDialog, and before any tip is shown,
     * since the tips write to tipText.
     */
    private void initDialog() {
        recordDialog = new Dialog(context, R.style.dialog);
        recordDialog.setContentView(R.layout.dialog_voice);
        recordDialog.setCancelable(true);
        recordDialog.setCanceledOnTouchOutside(true);
        tipText = (TextView) recordDialog.findViewById(R.id.tv_dialog_voice_tip);
        tipIcon = (ImageView) recordDialog.findViewById(R.id.iv_dialog_voice_tip);
    }

    private void showMoveUpTip() {
        tipText.setText(R.string.voice_move_up_tip);
    }

    private void showReleaseTip() {
        tipText.setText(R.string.voice_release_tip);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The parameter shadows the field, so the callbacks below keep the value passed in even if
     * another press changes the field meanwhile. It picks the recognition language: sourceLang for
     * 0, targetLang for 1.
     */
    private void recognizeSpeech(int direction) {

        // The sample rate in the content type matches the recorder's 16000 Hz.
        com.b.a.j.b_2 request = com.b.a.a_2.b("https://speech.platform.bing.com/speech/recognition/interactive/cognitiveservices/v1?")
                .tag(this)
                .isSpliceUrl(true)
                .headers("Accept", "application/json;text/xml")
                .headers("Transfer-Encoding", "chunked")
                .headers("Ocp-Apim-Subscription-Key", "YOUR_SPEECH_SUBSCRIPTION_KEY")
                .headers("Content-type", "audio/wav; codec=audio/pcm; samplerate=16000");

        if (direction == 0)
            request.params("language", sourceLang, new boolean[0]);
        else if (direction == 1)
            request.params("language", targetLang, new boolean[0]);

        // The take file is attached last; the c override hands the parsed text and this call's
        // direction to translateText, and the b override hides the progress bar.
        request.params("data-binary", new File(filePath))
                .execute(new d() {

                    @Override
                    public void c(e<String> response) {
                        // An empty result makes translateText hide the progress bar and stop.
                        String result = parseRecognition(response.d());
                        translateText(result, direction);
                    }

                    @Override
                    public void b(e<String> response) {
                        super.b(response);
                        progressBar.setVisibility(View.GONE);
                    }

                });
    }

    /**
     * Returns DisplayText only when RecognitionStatus equals Success, ignoring case; null, empty
     * or unparseable input and any other status give an empty string. For example
     * {"RecognitionStatus":"Success","DisplayText":"Hello."} gives Hello.
     */
    private String parseRecognition(String response) {
        String result = "";

        if (response != null && !response.isEmpty()) {
            try {
                JSONObject responseJson = new JSONObject(response);
                if (responseJson.optString("RecognitionStatus").equalsIgnoreCase("Success")) {
                    result = responseJson.optString("DisplayText");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private void translateText(String source, int direction) {

        // Empty recognized text sends nothing; the else branch only clears the progress bar.
        if (source != null && !source.isEmpty()) {
            com.b.a.j.a_2 request = com.b.a.a_2.a("https://api.microsofttranslator.com/V2/Http.svc/Translate")
                    .tag(this)
                    .headers("Ocp-Apim-Subscription-Key", "YOUR_TRANSLATOR_SUBSCRIPTION_KEY");
            // This uses the direction of the take, not the field a later ACTION_DOWN sets.
            // Right-side takes translate targetLang into sourceLang.
            if (direction == 0)
                request.params("from", sourceLang, new boolean[0])
                        .params("to", targetLang, new boolean[0]);
            else if (direction == 1)
                request.params("from", targetLang, new boolean[0])
                        .params("to", sourceLang, new boolean[0]);
            request.params("text", source, new boolean[0])
                    .execute(new d() {

                        @Override
                        public void c(e<String> response) {
                            String result = com.c.a.b.a_2.a(response.d());

                            // An empty translation adds no entry; the a override still hides the
                            // progress bar.
                            if (result != null && !result.isEmpty()) {

                                // The translation is spoken in the language it was translated
                                // into.
                                if (direction == 0) { //如果是左侧，则用目标语言朗读
                                    playSpeech(targetLang, result);
                                } else if (direction == 1) {
                                    playSpeech(sourceLang, result);
                                }

                                // The first entry swaps the empty tip for the list.
                                if (historyList.size() == 0) {
                                    recyclerView.setVisibility(View.VISIBLE);
                                    emptyTip.setVisibility(View.GONE);
                                }

                                VoiceHistoryBean bean = new VoiceHistoryBean();
                                bean.setFromLanguage(languageNames.getDisplayName(1, sourceLang));
                                bean.setToLanguage(targetLang);
                                bean.setSource(source);
                                bean.setResult(result);

                                // The play listener reads this back to pick the voice language and
                                // icon.
                                bean.setDisplayLocation(direction);
                                // Added to the list and shown before it is stored in historyStore.
                                historyList.add(bean);
                                adapter.notifyDataSetChanged();
                                recyclerView.scrollToPosition(historyList.size() - 1);

                                historyStore.insertVoiceHistory(bean);
                                FirebaseTracker.getInstance(context).logEvent("MainAcivity_Voice", "语音翻译成功", languageNames.getDisplayName(1, targetLang));

                            }

                        }

                        @Override
                        public void a() {
                            super.a();
                            if (progressBar.isShown())
                                progressBar.setVisibility(View.GONE);
                        }

                    });
        } else {
            if (progressBar.isShown()) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscriptions are live only between onStart and onStop; events posted outside that
        // window are not received here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 选择语言后收到的事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChooseLanguageMessageEvent(ChooseLanguageEvent event) {

        // Only page 1 events apply to this screen.
        if (event.getPage() == 1) {
            onLanguageChosen(event);
        }

    }

    /**
     * 更改位于下方的左右两个按钮的语言
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void switchBottomButton(SwitchLanguageEvent event) {

        if (event.getPage() == 1) {
            // Both codes and both button labels are replaced together.
            sourceLang = event.getFrom();
            targetLang = event.getTo();
            sourceButton.setText(languageNames.getDisplayName(1, event.getFrom()));
            targetButton.setText(languageNames.getDisplayName(1, event.getTo()));
        }

    }

    public void onLanguageChosen(ChooseLanguageEvent event) {

        // Position 0 changes the left language and 1 the right; other positions change nothing.
        int position = event.getPosition();
        if (position == 0) {

            sourceLang = event.getBean().getShorthand();
            sourceButton.setText(languageNames.getDisplayName(1, sourceLang));
            FirebaseTracker.getInstance(context).logEvent("MainAcivity_Voice_语言切换", "源语言", event.getBean().getFullName());
        } else if (position == 1) {

            targetLang = event.getBean().getShorthand();
            targetButton.setText(languageNames.getDisplayName(1, targetLang));
            FirebaseTracker.getInstance(context).logEvent("MainAcivity_Voice_语言切换", "目标语言", event.getBean().getFullName());
        }

    }

}
