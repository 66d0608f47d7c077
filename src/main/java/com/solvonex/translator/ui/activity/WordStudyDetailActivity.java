/*
 * Shows one word with its translation, fetches a new translation and a Wiktionary extract for it,
 * and reads either text aloud. onCreate reads the word, both language codes and an earlier output
 * from the launching intent and fills the views. It then starts the translation request and the
 * Wiktionary request; each callback checks the destroyed flag before it touches any view. Tapping
 * a speaker icon looks up a voice code, opens a small animated dialog and passes the text to
 * Translator.speak with a VoiceCallback, which retries once and closes the dialog. An event-bus
 * subscription finishes the screen on an app restart event, and onDestroy removes it.
 */
package com.solvonex.translator.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.b.a.c.d;
import com.b.a.i.e;
import com.bestgo.adsplugin.ads.AdsHelper;
import com.google.gson.Gson;
import com.solvonex.translator.App;
import com.solvonex.translator.R;
import com.solvonex.translator.api.LanguageList;
import com.solvonex.translator.api.VoiceListener;
import com.solvonex.translator.api.Translator;
import com.solvonex.translator.FirebaseTracker;
import com.solvonex.translator.helper.ScreenUtils2;
import com.solvonex.translator.model.AppReStartEvent;
import com.solvonex.translator.model.DictionaryBean;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on its own back and speaker icons. The fields hold the intent's word and language
 * codes, the views that the request callbacks write to, and the voice dialog that the playback
 * callbacks close.
 */
public class WordStudyDetailActivity extends AppCompatActivity implements View.OnClickListener {
    private WebView webView;
    private ProgressBar progressBar;
    private TextView wordView, resultView;
    private Translator translator;
    private AppCompatDialog voiceDialog;
    private Context context;
    private LanguageList languageHelper;
    /**
     * The source word and the short codes of the languages it is translated from and to. The from
     * code may be "detect", in which case no from parameter is sent.
     */
    private String targetWord, targetFromShort, targetToShort;
    /**
     * The translation passed in by the caller, shown until a non-empty network translation
     * replaces it.
     */
    private String translateOutput;

    /**
     * Set in onDestroy. Both request callbacks return early once it is true, so a response that
     * arrives late never writes to views of a finished activity.
     */
    private boolean destroyed = false;
    /**
     * An exact HTML list item that is removed from Wiktionary extracts; only a
     * character-for-character match is taken out.
     */
    private String noTranslationTip = "<li><i>This term needs a translation to English." +
            " Please help out and <b>add a translation</b>, then remove the text <code>{{rfdef}}</code>" +
            ".</i></li>";

    /**
     * Order matters here: the intent extras are read before initViews puts them on screen, and
     * initWebView must run before loadWiktionary, because its callback loads HTML into webView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_study_detail);
        AdsHelper.getInstance(this).trackScreen("学习单词详情");
        context = this;
        FirebaseTracker.getInstance(this).logEvent("学习单词详情页面", "页面浏览");
        languageHelper = new LanguageList(context);
        translator = new Translator(context);
        targetFromShort = getIntent().getStringExtra("target_from_short");
        targetWord = getIntent().getStringExtra("target_word");
        targetToShort = getIntent().getStringExtra("target_to_short");
        translateOutput = getIntent().getStringExtra("translate_output");
        initViews();
        initWebView();
        translateText(targetFromShort, targetToShort, targetWord);
        loadWiktionary(targetWord);
    }

    private void initViews() {
        wordView = (TextView) findViewById(R.id.tv_target_word);
        wordView.setText(targetWord);
        resultView = (TextView) findViewById(R.id.tv_target_result);
        resultView.setText(translateOutput);
        ImageView navigate = (ImageView) findViewById(R.id.iv_back);
        navigate.setOnClickListener(this);
        ImageView wordVoice = (ImageView) findViewById(R.id.iv_voice_target_word);
        wordVoice.setOnClickListener(this);
        ImageView resultVoice = (ImageView) findViewById(R.id.iv_voice_target_result);
        resultVoice.setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar_translate_dictionary_result);
        // The guard stops a second registration, which the event bus would reject with an
        // exception. The matching unregister is in onDestroy.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    private void initWebView() {
        webView = (WebView) findViewById(R.id.tv_text_translate_dictionary);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        // The application cache is capped at 10 * 1024 * 1024 = 10,485,760 bytes and kept in the
        // app's private "cache" directory.
        webSettings.setAppCacheMaxSize(10 * 1024 * 1024);
        String appCachePath = getDir("cache", Context.MODE_PRIVATE).getPath();
        webSettings.setAppCachePath(appCachePath);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setFocusableInTouchMode(false);
        webView.setBackgroundColor(getResources().getColor(R.color.grayd));
        webView.requestFocus();
    }

    /**
     * Runs on the main thread; any AppReStartEvent posted while this screen is registered closes
     * it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppReStart(AppReStartEvent event) {
        finish();
    }

    /**
     * Queries the Wiktionary API for an HTML extract of the word, renders it in the web view and
     * logs whether an entry was found.
     */
    private void loadWiktionary(final String word) {
        // The word is encoded so it cannot add parameters to the query
        String title = word;
        if (title != null) {
            try {
                title = URLEncoder.encode(title, "UTF-8");
            } catch (UnsupportedEncodingException ignored) {
                // UTF-8 is always available; the raw word is used otherwise
            }
        }
        // The encoded title goes into the query string; for example, "ice cream" is sent as
        // "ice+cream".
        com.b.a.a_2.a("https://en.wiktionary.org/w/api.php" +
                "?action=query&titles=" + title + "&prop=extracts&format=json")
                .execute(new d() {
                    @Override
                    public void c(e<String> response) {
                        String result = response.d();
                        // Checked before parsing, so a response that arrives after onDestroy is
                        // dropped.
                        if (destroyed) return;
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(result);
                            JSONObject queryJson = jsonObject.getJSONObject("query");
                            // Pages are keyed by page id, and "-1" is treated as no entry. Only
                            // the first key is read. A reply without a query or pages object,
                            // such as an error reply, goes to the JSONException below.
                            JSONObject pagesJson = queryJson.getJSONObject("pages");
                            Iterator<String> keys = pagesJson.keys();
                            // An empty pages object falls through, with nothing rendered and no
                            // tracker event.
                            if (keys.hasNext()) {
                                String key = keys.next();
                                if (!"-1".equals(key)) {
                                    JSONObject itemJson = pagesJson.optJSONObject(key);
                                    // The page object is mapped onto DictionaryBean with Gson, and
                                    // its getExtract supplies the HTML to show.
                                    DictionaryBean bean = new Gson().fromJson(itemJson.toString(), DictionaryBean.class);
                                    String content = bean.getExtract();
                                    String styleBlock = "<style type=\"text/css\">\n" +
                                            "    li{word-break: break-word;}" +
                                            "    h3{\n" +
                                            "        font-size: 12px;\n" +
                                            "    }\n" +
                                            "    h2{\n" +
                                            "        font-size: 14px;\n" +
                                            "    }\n" +
                                            "    h1{\n" +
                                            "        font-size: 18px;\n" +
                                            "    }\n" +
                                            "    p,span{\n" +
                                            "        font-size: 14px;\n" +
                                            "    }\n" +
                                            "</style>";
                                    // The placeholder item is removed before the style block is
                                    // prepended. A null or empty extract skips the removal.
                                    if (!TextUtils.isEmpty(content) &&
                                            content.contains(noTranslationTip))
                                        content = content.replace(noTranslationTip, "");
                                    content = styleBlock + content;
                                    // Once the placeholder is gone, list items that hold only
                                    // whitespace, such as "<li> </li>", are deleted so no empty
                                    // bullets remain.
                                    content = Pattern.compile("<li>\\s*</li>").matcher(content).replaceAll("");
                                    // With a null encoding, loadData treats the content as plain
                                    // text rather than base64, and the charset comes from the MIME
                                    // type.
                                    webView.loadData(content,
                                            "text/html;charset=UTF-8",
                                            null);
                                    FirebaseTracker.getInstance(context).logEvent("维基词典", word, "有");
                                } else
                                    FirebaseTracker.getInstance(context).logEvent("维基词典", word, "无");
                            }
                        } catch (JSONException e) {
                            // Logged the same way as a missing page, so the tracker counts both
                            // cases as no entry, and the web view stays empty.
                            e.printStackTrace();
                            FirebaseTracker.getInstance(context).logEvent("维基词典", word, "无");
                        }
                    }

                    @Override
                    public void a(com.b.a.j.a.d<String,
                            ? extends com.b.a.j.a.d> request) {
                        super.a(request);
                        // Shows the progress bar while the request runs; the no-argument override
                        // below hides it again.
                        if (null != progressBar) progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void a() {
                        super.a();
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Asks the Microsoft Translator HTTP endpoint for a translation of the word. The body is
     * passed through com.b.a.c... no, through com.c.a.b.a_2.a, and if the result is non-empty it
     * replaces the text in resultView.
     */
    private void translateText(String fromShort, String toShort, String targetWord) {
        // The tracker gets display names for both languages, except that "detect" is logged as the
        // raw string.
        if (!"detect".equals(fromShort))
            FirebaseTracker.getInstance(context).logEvent("单词学习页面_Text_开始翻译_选项",
                    languageHelper.getDisplayName(0, fromShort),
                    languageHelper.getDisplayName(0, toShort));
        else
            FirebaseTracker.getInstance(context).logEvent("单词学习页面_Text_开始翻译_选项",
                    fromShort, languageHelper.getDisplayName(0, toShort));
        // The request is tagged with this activity, and the subscription key is sent in the
        // Ocp-Apim-Subscription-Key header.
        com.b.a.j.a_2 request = com.b.a.a_2.a("https://api.microsofttranslator.com/V2/Http.svc/Translate")
                .tag(this)
                .headers("Ocp-Apim-Subscription-Key", "YOUR_TRANSLATOR_SUBSCRIPTION_KEY");
        // With "detect", no from parameter is added, so only to and text are sent.
        if (!"detect".equals(fromShort))
            request.params("from", fromShort, new boolean[0]);
        request.params("to", toShort, new boolean[0])
                .params("text", targetWord, new boolean[0])
                .execute(new d() {
                    @Override
                    public void c(e<String> response) {
                        // The same guard as the Wiktionary callback, applied before the body is
                        // read.
                        if (destroyed) return;
                        String body = response.d();
                        body = com.c.a.b.a_2.a(body);
                        // An empty result leaves the caller's translation on screen and logs
                        // nothing.
                        if (!body.isEmpty()) {
                            resultView.setText(body);
                            FirebaseTracker.getInstance(context)
                                    .logEvent("单词学习页面_Text", "Text_Translate", "成功");
                        }
                    }

                    @Override
                    public void a(com.b.a.j.a.d<String,
                            ? extends com.b.a.j.a.d> request) {
                        super.a(request);
                    }

                    @Override
                    public void a() {
                        super.a();
                    }
                });
    }

    /**
     * Acts only on a dialog that is showing. Cancelling fires the dialog's cancel listener and
     * then its dismiss listener, so both of the calls set in showVoiceDialog run.
     */
    private void dismissVoiceDialog() {
        if (voiceDialog != null && voiceDialog.isShowing()) {
            Log.e("发音接口", "dialog cancel");
            voiceDialog.cancel();
        }
    }

    /**
     * Builds a new square dialog with a speaker animation on each call and replaces the earlier
     * reference in voiceDialog.
     */
    private void showVoiceDialog() {
        Log.e("发音接口", "dialog create");
        voiceDialog = new AppCompatDialog(this, R.style.dialog);
        View view = View.inflate(this, R.layout.voice_dialog, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.iv_voice_dialog);
        imageView.setImageResource(R.drawable.animator_play_voice_one_big);
        AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getDrawable();
        // Looping is forced so the animation keeps running until the dialog closes.
        animationDrawable.setOneShot(false);
        animationDrawable.start();
        voiceDialog.setContentView(view);
        final int width = ScreenUtils2.getScreenWidth(this);
        ScreenUtils2.getScreenHeight(this);
        Window window = voiceDialog.getWindow();
        if (null != window) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            // Both sides are 3/10 of the screen width; on a screen 1080 pixels wide, that is 1080
            // * 3 / 10 = 324 pixels square.
            attributes.width = width * 3 / 10;
            attributes.height = attributes.width;
            attributes.gravity = Gravity.CENTER;
        }
        // The cancel and dismiss listeners make the same call with the context.
        voiceDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                com.b.a.a_2.a().a(context);
            }
        });
        voiceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                com.b.a.a_2.a().a(context);
            }
        });
        voiceDialog.show();
    }

    /**
     * Receives the outcome of one Translator.speak call and keeps its arguments, so a failure can
     * repeat the call with the next retry count.
     */
    private class VoiceCallback implements VoiceListener {
        /**
         * 0 on the first attempt and 1 on the retry; any other value makes onError do nothing.
         */
        private int retryCount;
        private String fromLang;
        private String toLang;
        private String text;

        public VoiceCallback(String fromLang, String toLang, String text, int retryCount) {
            this.retryCount = retryCount;
            this.fromLang = fromLang;
            this.toLang = toLang;
            this.text = text;
        }

        @Override
        public void onError() {
            Log.e("发音接口", "onError call");
            // The first failure (Google) retries once with the second engine (Microsoft)
            if (retryCount == 0) {
                FirebaseTracker.getInstance(context).logEvent("发音接口_TextTranslate", "Google", "调用失败");
                retryCount++;
                // The new callback carries retryCount 1, so a second failure takes the other
                // branch and ends the attempt.
                translator.speak(fromLang, toLang, text, retryCount, new VoiceCallback(fromLang, toLang, text, retryCount));
            } else if (retryCount == 1) {
                FirebaseTracker.getInstance(context).logEvent("发音接口_TextTranslate", "Microsoft", "调用失败");
                // After both attempts fail, the dialog closes with no further message to the user.
                dismissVoiceDialog();
            }
        }

        @Override
        public void onCompletion(String dest, String dist, final MediaPlayer mediaPlayer) {
            Log.e("发音接口", "onSuccess call");
            // The retry count tells the tracker which attempt succeeded.
            if (retryCount == 0)
                FirebaseTracker.getInstance(App.getInstance()).logEvent("发音接口_TextTranslate", "Google", "调用成功");
            else
                FirebaseTracker.getInstance(App.getInstance()).logEvent("发音接口_TextTranslate", "Microsoft", "调用成功");
            dismissVoiceDialog();
        }

        @Override
        public void onFinish() {
        }
    }

    /**
     * Tells the user that the language has no voice; the confirm button only dismisses the dialog.
     */
    private void showNoSupportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.tip);
        builder.setMessage(R.string.no_support_voice_tip);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Setting destroyed stops pending request callbacks from updating views. An open voice dialog
     * is then cancelled, the bus subscription is removed, and com.b.a.a_2.a().a is called with the
     * context, as the dialog listeners do.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        if (voiceDialog != null && voiceDialog.isShowing()) {
            Log.e("发音接口", "dialog cancel");
            voiceDialog.cancel();
        }
        EventBus.getDefault().unregister(this);
        com.b.a.a_2.a().a(context);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id: back finishes the screen, and each speaker icon speaks either
        // the word or the current translation.
        switch (v.getId()) {
            case R.id.iv_back:
                FirebaseTracker.getInstance(WordStudyDetailActivity.this).logEvent("学习单词详情页面", "页面关闭");
                finish();
                break;
            case R.id.iv_voice_target_word:
                FirebaseTracker.getInstance(WordStudyDetailActivity.this).logEvent("学习单词详情页面", "源语言发音点击");
                // If no voice entry exists for the word's language, a notice is shown and nothing
                // is spoken.
                String wordVoice = languageHelper.getVoiceCode(targetFromShort);
                if (TextUtils.isEmpty(wordVoice)) {
                    showNoSupportDialog();
                    break;
                }
                showVoiceDialog();
                Log.e("发音接口", "============");
                // The word is spoken with the source language's voice code, starting at retry
                // count 0.
                translator.speak(targetFromShort, wordVoice, targetWord, 0, new VoiceCallback(targetFromShort, wordVoice, targetWord, 0));
                break;
            case R.id.iv_voice_target_result:
                FirebaseTracker.getInstance(WordStudyDetailActivity.this).logEvent("学习单词详情页面", "目标语言发音点击");
                if (TextUtils.isEmpty(languageHelper.getVoiceCode(targetToShort))) {
                    showNoSupportDialog();
                    break;
                }
                showVoiceDialog();
                Log.e("发音接口", "============");
                // The translation on screen, in the target language's voice.
                String voice = languageHelper.getVoiceCode(targetToShort);
                // The text on screen is read at click time, so a translation that has already
                // arrived from the network is spoken instead of the one from the intent.
                String translation = resultView.getText().toString();
                translator.speak(targetToShort, voice, translation, 0, new VoiceCallback(targetToShort, voice, translation, 0));
                break;
        }
    }
}
