/*
 * Shows a photo together with the emotion scores of the first face in a JSON result, and lets the
 * user share the photo, have it scanned into the gallery, or close the screen. When the direction
 * flag is set, the first view creation runs compressImageFile. It decodes the photo scaled,
 * mirrors it through rotateBitmap, writes it back in place as JPEG, and then clears the flag in
 * the arguments. The image is loaded with Glide with both caches off. Gson parses the JSON into
 * Face objects, whose eight emotion values fill text rows, pick an icon and highlight the
 * strongest row. A result without a face rectangle hides the score panel and opens a dialog whose
 * button closes the fragment.
 */
package com.solvonex.translator.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solvonex.translator.FirebaseTracker;
import com.solvonex.translator.R;
import com.solvonex.translator.helper.BitmapUtils;
import com.solvonex.translator.helper.StreamUtils;
import com.solvonex.translator.microsoft.contract.Face;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class EmotionTranslateResultFragment extends Fragment {
    private ImageView resultImage;
    private RelativeLayout resultLayout;
    private FragmentManager fragmentManager;
    private Context context;

    /**
     * Set from the arguments in onViewCreated; the share and save clicks read it when they run.
     */
    private String imagePath;

    /**
     * isFront set to true makes the image file be rewritten once, before it is first shown.
     */
    public static EmotionTranslateResultFragment newInstance(String imagePath, String resultJson, boolean isFront) {
        EmotionTranslateResultFragment fragment = new EmotionTranslateResultFragment();
        Bundle args = new Bundle();
        args.putString("path", imagePath);
        args.putString("result", resultJson);
        args.putBoolean("direction", isFront);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Used for Glide, the dialog, the toast and the scan broadcast, all of which run after
        // attachment.
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity's support manager; closeFragment searches it for the tag
        // photoTranslateResult.
        fragmentManager = getActivity().getSupportFragmentManager();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_emotion_translate_result, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar_emotion_result);
        toolbar.setNavigationIcon(R.drawable.return_selector);
        toolbar.setTitle(R.string.camera);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFragment();
            }
        });
        TextView shareView = (TextView) view.findViewById(R.id.tv_emotion_share);
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareImage(imagePath);
                FirebaseTracker.getInstance(context).logEvent("MainAcivity_Camera", "Camera_Translate", "点击分享");
            }
        });
        TextView tvCancel = (TextView) view.findViewById(R.id.tv_emotion_cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFragment();
            }
        });
        TextView tvSave = (TextView) view.findViewById(R.id.tv_emotion_save);
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveToGallery(imagePath);
            }
        });

        resultImage = (ImageView) view.findViewById(R.id.iv_emotion_result);
        resultLayout = (RelativeLayout) view.findViewById(R.id.rl_emotion_translate_result);

        imagePath = getArguments().getString("path");

        // Checked before Glide loads the file, so the very first load already shows the rewritten
        // image.
        if (getArguments().getBoolean("direction")) {
            compressImageFile();
            // A recreated view shows the file as it now is, instead of mirroring it back.
            getArguments().putBoolean("direction", false);
        }
        // Both caches are skipped because the file at this same path may just have been rewritten,
        // and a cached decode could show the older content.
        Glide.with(context).load(imagePath).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate().centerCrop().into(resultImage);

        String resultJson = getArguments().getString("result");

        // A quick text check before parsing. A null result, or one without the faceRectangle key,
        // hides the panel and shows the unknown-result dialog.
        if (resultJson != null && resultJson.contains("faceRectangle")) {
            try {
                Gson gson = new Gson();
                List<Face> faces = gson.fromJson(resultJson, new TypeToken<List<Face>>() {
                }.getType());
                resultLayout.setVisibility(View.VISIBLE);

                // Only the first face is shown. An empty list throws here and, like a null
                // anywhere in the field chain below, ends in the catch, which hides the panel
                // without showing the dialog.
                Face face = faces.get(0);
                double angerValue = face.faceAttributes.emotion.anger;
                TextView anger = (TextView) resultLayout.findViewById(R.id.tv_emotion_translate_result_anger);
                anger.setText(getResources().getString(R.string.anger) + ":" + angerValue);
                double sadness = face.faceAttributes.emotion.sadness;
                TextView tvSadness = (TextView) resultLayout.findViewById(R.id.tv_emotion_translate_result_sadness);
                tvSadness.setText(getResources().getString(R.string.sadness) + ":" + sadness);
                double happinessValue = face.faceAttributes.emotion.happiness;
                TextView happiness = (TextView) resultLayout.findViewById(R.id.tv_emotion_translate_result_happiness);
                happiness.setText(getResources().getString(R.string.happiness) + ":" + happinessValue);
                double surpriseValue = face.faceAttributes.emotion.surprise;
                TextView surprise = (TextView) resultLayout.findViewById(R.id.tv_emotion_translate_result_surprise);
                surprise.setText(getResources().getString(R.string.surprise) + ":" + surpriseValue);
                double neutralValue = face.faceAttributes.emotion.neutral;
                TextView neutral = (TextView) resultLayout.findViewById(R.id.tv_emotion_translate_result_neutral);
                neutral.setText(getResources().getString(R.string.neutral) + ":" + neutralValue);
                double fearValue = face.faceAttributes.emotion.fear;
                TextView fear = (TextView) resultLayout.findViewById(R.id.tv_emotion_translate_result_fear);
                fear.setText(getResources().getString(R.string.fear) + ":" + fearValue);
                double disgustValue = face.faceAttributes.emotion.disgust;
                TextView disgust = (TextView) resultLayout.findViewById(R.id.tv_emotion_translate_result_disgust);
                disgust.setText(getResources().getString(R.string.disgust) + ":" + disgustValue);
                double contemptValue = face.faceAttributes.emotion.contempt;
                TextView contempt = (TextView) resultLayout.findViewById(R.id.tv_emotion_translate_result_contempt);
                contempt.setText(getResources().getString(R.string.contempt) + ":" + contemptValue);
                // emotions and icons must keep the same order, because the index of the largest
                // score picks the icon. The text rows above are filled in a different order, which
                // does not affect this.
                double[] emotions = new double[]{angerValue, contemptValue, neutralValue, fearValue, surpriseValue, happinessValue, disgustValue, sadness};
                int[] icons = new int[]{R.drawable.anger, R.drawable.contempt, R.drawable.neutral, R.drawable.fear, R.drawable.surprise, R.drawable.happiness, R.drawable.disgust, R.drawable.sadness};
                // Starting at 0.0 with a strict comparison keeps the first of equal maxima, and
                // leaves index 0 (anger) when every score is 0 or below. For example, happiness
                // 0.6 and neutral 0.6 give index 2, the neutral icon.
                double maxValue = 0.0;
                int maxPosition = 0;
                for (int i = 0; i < emotions.length; i++) {
                    if (emotions[i] > maxValue) {
                        maxValue = emotions[i];
                        maxPosition = i;
                    }
                }
                ImageView emotionImage = (ImageView) resultLayout.findViewById(R.id.iv_emotion_translate_result_expression);
                emotionImage.setImageResource(icons[maxPosition]);

                // The checks follow the array order, so on a tie the highlighted row matches the
                // icon: in the example, neutral is matched before happiness. With all scores at 0,
                // anger is both the icon and the highlight.
                if (maxValue == angerValue) {
                    anger.setTextColor(getResources().getColor(R.color.yellow));
                } else if (maxValue == contemptValue) {
                    contempt.setTextColor(getResources().getColor(R.color.yellow));
                } else if (maxValue == neutralValue) {
                    neutral.setTextColor(getResources().getColor(R.color.yellow));
                } else if (maxValue == fearValue) {
                    fear.setTextColor(getResources().getColor(R.color.yellow));
                } else if (maxValue == surpriseValue) {
                    surprise.setTextColor(getResources().getColor(R.color.yellow));
                } else if (maxValue == happinessValue) {
                    happiness.setTextColor(getResources().getColor(R.color.yellow));
                } else if (maxValue == disgustValue) {
                    disgust.setTextColor(getResources().getColor(R.color.yellow));
                } else if (maxValue == sadness) {
                    tvSadness.setTextColor(getResources().getColor(R.color.yellow));
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
                resultLayout.setVisibility(View.GONE);
            }
        } else {
            resultLayout.setVisibility(View.GONE);
            showUnknownTip();
        }

    }

    // Decodes the image scaled down, flips and rotates it, and writes it back over the original file
    private void compressImageFile() {
        Bitmap faceResultBmp = null;
        FileOutputStream outputStream = null;
        try {
            faceResultBmp = BitmapUtils.decodeScaled(imagePath, 1280);
            // With 180 degrees, the vertical flip in rotateBitmap plus a half turn leaves a
            // left-right mirror of the photo.
            faceResultBmp = rotateBitmap(faceResultBmp,180);
            // The output is opened only after decoding, because opening a FileOutputStream
            // truncates the file, and here the same path is both source and target. Quality 100 is
            // the highest JPEG setting.
            outputStream = new FileOutputStream(imagePath);
            faceResultBmp.compress(Bitmap.CompressFormat.JPEG,100,outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            // Failures are only printed. The finally block still recycles the written bitmap and
            // closes the stream.
            e.printStackTrace();
        } finally {
            if (faceResultBmp != null && !faceResultBmp.isRecycled()) {
                faceResultBmp.recycle();
            }
            StreamUtils.closeStream(outputStream);
        }
    }

    /**
     * The rotation is given in degrees. Returns null for null input.
     */
    public Bitmap rotateBitmap(Bitmap origin, int degrees) {
        if (origin == null) {
            return null;
        }
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        // setScale replaces the matrix with a vertical flip (y to -y), and postRotate then turns
        // the flipped image. For 180 degrees, (x, y) ends as (-x, y), a horizontal mirror.
        matrix.setScale(1,-1);
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
    }

    private void showUnknownTip() {
        final Dialog dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(R.layout.dialog_emotion_unknown_tip);
        // Back or an outside touch only dismisses the dialog; only the retry button also closes
        // the fragment.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        Button btnRetry = (Button) dialog.findViewById(R.id.btn_emotion_unknown_tip);
        btnRetry.setText(getResources().getString(R.string.retry).toUpperCase());
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                closeFragment();
            }
        });

        dialog.show();
    }

    private void shareImage(String filePath) {
        // Sends a file Uri of the image with ACTION_SEND, and the user picks the target app from a
        // chooser.
        Uri imgUri = Uri.fromFile(new File(filePath));
        Intent shareImg = new Intent();
        shareImg.setAction(Intent.ACTION_SEND);
        shareImg.putExtra(Intent.EXTRA_STREAM, imgUri);
        shareImg.setType("image/*");
        startActivity(Intent.createChooser(shareImg, getResources().getString(R.string.share_to)));
    }

    private void saveToGallery(String filePath) {
        // The file is not copied. The media scanner is only asked to index it where it is, and the
        // toast appears without waiting for the scan.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(filePath));
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
        Toast.makeText(context, getResources().getString(R.string.save_to_gallery), Toast.LENGTH_SHORT).show();
    }

    private void closeFragment() {
        // After detach getActivity returns null and closing is skipped. Only the fragment with tag
        // photoTranslateResult is removed; no back-stack entry is popped.
        if (getActivity() != null) {
            EmotionTranslateResultFragment resultFragment =
                    (EmotionTranslateResultFragment) fragmentManager.findFragmentByTag("photoTranslateResult");
            fragmentManager.beginTransaction().remove(resultFragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops Glide's work for this image view when the view goes away; resultImage is looked up
        // again on the next onViewCreated.
        Glide.clear(resultImage);
    }
}
