/*
 * Builds a chat input bar that takes typed text or speech and hands it to an OnSubmitListener. The
 * constructor stacks the separator, edit text, speech mirror, submit button, touch area and a
 * disable mask inside this FrameLayout. A TextWatcher switches the submit button between mic and
 * send modes as the text becomes empty or not. In mic mode a tap checks the RECORD_AUDIO
 * permission, starts a SpeechRecognizer and cross-fades the edit text into a mirror that shows
 * partial transcripts; the recognizer's callbacks fade it back and submit the final result.
 * Optional attachment and custom send buttons shift the edit text's side margins to make room.
 */
package com.gardafen.members.sdk.views;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ChatViewController;
import com.gardafen.members.sdk.controllers.PhotoModalViewController;
import com.gardafen.members.sdk.controllers.shared.BaseChatViewController;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.controllers.shared.NavigationController;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.ImageUploader;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.PhotoHandler;
import com.gardafen.members.sdk.utils.extensions.StringUtils;
import com.gardafen.members.sdk.views.chat.MessagingSendButton;
import com.gardafen.ui.DimensionUtils;

import java.util.ArrayList;

/**
 * View containing text/speech to text input and send button.
 */
public class ChatPrompt extends FrameLayout
{
    /**
     * Serves as context, permission requester, navigation host and error display for every child
     * and callback here.
     */
    private MainActivity mainAct;
    /**
     * Handed to the SendIcon; the mic-mode click path casts it to ChatViewController, so speech
     * input needs that concrete type.
     */
    private BaseChatViewController chatVC;

    /**
     * Set through setOnSubmitListener; it receives typed text from either send button and the top
     * speech result from onResults.
     */
    private OnSubmitListener submitListener;
    private SpeechRecognizer speechRecognizer;

    // UI units.
    private int buttonSize, buttonPadding;
    private int submitButtonSize;
    private int submitButtonMargin;
    private int buttonMargin;

    private ChatPromptEditText editText;
    private TextView speechInputMirror;
    private FrameLayout.LayoutParams editTextLayoutParams;
    private View separator;

    private SendIcon submitButton;
    private FrameLayout.LayoutParams submitButtonLayoutParams;
    private View disableMaskView;
    private MicIndicator micIndicator;

    /**
     * True from startListening until showInputField runs; while set, taps on the submit button are
     * ignored.
     */
    private boolean speechRecognizerActive;
    private boolean isAnimating;
    /**
     * Holds at most one running fade: hideInputField and showInputField each cancel a running one
     * first, and each end callback resets this to null.
     */
    private ValueAnimator fadeAnimator;
    /**
     * Localized once per instance; the mirror shows it until partial results arrive and gets it
     * back after each session.
     */
    private String SPEECH_INPUT_PROMPT = ApiInstance.activityHelper.getLocalizedString("Say your message...");

    /**
     * Runs after a speech result has been passed to the submit listener.
     */
    private Runnable onMicEnabledRunnable;

    /**
     * Stays null unless the no-argument addAttachmentButton is used; getDefaultConfiguration hands
     * it out on each attachment click.
     */
    private PhotoHandler.PhotoHandlerConfiguration defaultConfiguration = null;

    /**
     * Null until an attachment button is added, so the show, hide and disable paths check it
     * first.
     */
    @Nullable
    private ImageView attachmentButton;

    /**
     * Detached while speech recognition runs, so edits made then do not change the button's mode;
     * showInputField reattaches it.
     */
    private TextWatcher textWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Whitespace counts as empty: "   " trims to "" and keeps the mic, while "hi" switches
            // to send mode.
            boolean isEmpty = s.toString().trim().isEmpty();

            // A custom send button hides the SendIcon, so then only the custom button's enabled
            // state follows the text.
            if (messagingSendButton != null && submitButton.getVisibility() == View.GONE)
                // When a custom (non-mic) submit button was set as sending indicator,
                // modify its enable/disable status.
                setViewEnable(messagingSendButton, !isEmpty);
            else
                submitButton.setMicMode(isEmpty);
        }

        @Override
        public void afterTextChanged(Editable s)
        {

        }
    };

    public ChatPrompt(@NonNull MainActivity mainAct,
                      String initialText,
                      BaseChatViewController chatVC)
    {
        super(mainAct);

        this.mainAct = mainAct;
        this.chatVC = chatVC;

        // Only this first separator is kept in a field, so setSeparatorBackgroundColor recolors it
        // alone.
        separator = ChatViewController.getSeparatorView(mainAct);
        addView(separator);

        // Rounded pixel size of the send icon; for example a density of 2.75 gives round(68.75) =
        // 69 px.
        submitButtonSize = Math.round((25 * ApiInstance.density));
        submitButtonMargin = DimensionUtils.dpResToPx(getContext(), R.dimen.spacing_12);

        buttonSize = DimensionUtils.dpResToPx(getContext(), R.dimen.chat_prompt_button_size);
        buttonMargin = DimensionUtils.dpResToPx(getContext(), R.dimen.spacing_4);
        buttonPadding = DimensionUtils.dpResToPx(getContext(), R.dimen.spacing_12);

        editText = new ChatPromptEditText(mainAct, initialText);
        addView(editText);
        editText.addTextChangedListener(textWatcher);

        // 14 dp on each side, rounded to pixels; these margins are later replaced when an
        // attachment or custom send button is added.
        int horzMargin = getHorizontalMargin();

        editTextLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        editTextLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        editTextLayoutParams.leftMargin = horzMargin;
        editTextLayoutParams.rightMargin = horzMargin;
        editText.setLayoutParams(editTextLayoutParams);
        // This second separator is not stored, so no setter here reaches it.
        addView(ChatViewController.getSeparatorView(mainAct));

        // Order matters: setOnClickListeners uses submitButton, the touch area must be added after
        // the button to get touches first, and the mask comes last.
        setSpeechInputMirror();
        setSubmitButton();
        setSpeechRecognizer();
        setOnClickListeners(mainAct);

        setTouchArea();
        setDisableMaskView();
    }

    public void setOnMicEnabledListener(Runnable r)
    {
        onMicEnabledRunnable = r;
    }

    public void setEditTextStrokeColor(@ColorInt int color)
    {
        editText.setStrokePaintColor(color);
    }

    public void setEditTextStrokeFocusedColor(@ColorInt int color)
    {
        editText.setStrokePaintFocusedColor(color);
    }

    public void setEditTextHintColor(@ColorInt int color)
    {
        editText.setHintTextColor(color);
    }

    public void setEditTextBackgroundColor(@ColorInt int color)
    {
        editText.setBackgroundFillColor(color);
    }

    public void setEditTextTextColor(@ColorInt int color)
    {
        editText.setTextColor(color);
    }

    public void setSeparatorBackgroundColor(@ColorInt int color)
    {
        separator.setBackgroundColor(color);
    }

    public ChatPromptEditText getEditText()
    {
        return editText;
    }

    public View getMessagingSendButton()
    {
        return messagingSendButton;
    }

    @Nullable
    public ImageView getAttachmentButton()
    {
        return attachmentButton;
    }

    private class TouchArea extends View
    {
        public TouchArea(Context context)
        {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            // Forwards every touch to the submit button, so the hit area is a square of
            // submitButtonSize + 2 * submitButtonMargin. It is added after the button, so it
            // receives touches first. The touch is moved into the button's coordinates.
            MotionEvent buttonEvent = MotionEvent.obtain(event);
            buttonEvent.offsetLocation(getLeft() - submitButton.getLeft(), getTop() - submitButton.getTop());
            boolean handled = submitButton.onTouchEvent(buttonEvent);
            buttonEvent.recycle();
            return handled;
        }
    }

    private void setTouchArea()
    {
        // The square is centred on the right edge with no right margin of its own, while the
        // button sits spacing_18 in from the edge, so the area covers the button and the strip to
        // its right.
        View touchArea = new TouchArea(mainAct);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                submitButtonSize + (2 * submitButtonMargin),
                submitButtonSize + (2 * submitButtonMargin));
        layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        touchArea.setLayoutParams(layoutParams);

        addView(touchArea);
    }

    private void setMicIndicator()
    {
        // Made anew on each speech session from hideInputField and removed again in
        // showInputField.
        this.micIndicator = new MicIndicator(mainAct, submitButton);

        int minimumVisibleSize = Math.round(15 * ApiInstance.density);

        int margin = DimensionUtils.dpResToPx(getContext(), R.dimen.spacing_8);

        // Wider than the button by 15 dp on each side; with rightMargin pulled back by the same 15
        // dp, the indicator stays centred horizontally on the button.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                submitButtonSize + minimumVisibleSize * 2,
                submitButtonSize);
        layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        layoutParams.bottomMargin = submitButtonMargin;
        layoutParams.rightMargin = submitButtonLayoutParams.rightMargin - minimumVisibleSize;
        layoutParams.topMargin = buttonMargin + margin;
        micIndicator.setLayoutParams(layoutParams);

        addView(micIndicator);
    }


    /**
     * Uses presentPhotoEditScreen as the photo callback with no error callback, and supplies
     * defaultConfiguration through a method reference.
     */
    public void addAttachmentButton()
    {
        defaultConfiguration = new PhotoHandler.PhotoHandlerConfiguration(true, true, true, null);

        addAttachmentButton(this::presentPhotoEditScreen, null,
                ResourcesCompat.getDrawable(getResources(), R.drawable.icn_attachment, null),
                this::getDefaultConfiguration);
    }

    private PhotoHandler.PhotoHandlerConfiguration getDefaultConfiguration()
    {
        return defaultConfiguration;
    }

    public void addAttachmentButton(@NonNull final PhotoHandler.OnPhotoReady onPhotoReady,
                                    @Nullable final PhotoHandler.OnError onPhotoError,
                                    Drawable iconSkin,
                                    PhotoHandler.ConfigurationProvider configurationProvider)
    {
        // One PhotoHandler per added button; the click handler captures it.
        PhotoHandler photoHandler = new PhotoHandler(mainAct, onPhotoReady, onPhotoError);

        attachmentButton = new ImageView(getContext());
        attachmentButton.setImageDrawable(iconSkin);
        attachmentButton.setContentDescription(StringUtils.localized("Attach file"));
        attachmentButton.setBackgroundResource(R.drawable.gardafen_bg_general_focusable_rounded);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        layoutParams.setMargins(0, buttonMargin, 0, buttonMargin);
        attachmentButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        attachmentButton.setLayoutParams(layoutParams);
        addView(attachmentButton);
        // The configuration provider is queried on every click, so a changed configuration applies
        // to the next attachment.
        attachmentButton.setOnClickListener(v ->
        {
            photoHandler.updateUploadOptions(configurationProvider.getConfiguration(), ImageUploader.ButtonType.TEXT);
        });

        // Setting GONE first makes showAttachmentButton pass its visibility check and apply the
        // edit text margin.
        attachmentButton.setVisibility(GONE);
        showAttachmentButton();
    }

    public void showAttachmentButton()
    {
        if (attachmentButton != null && attachmentButton.getVisibility() != View.VISIBLE)
        {
            attachmentButton.setVisibility(View.VISIBLE);

            FrameLayout.LayoutParams buttonLayoutParams = (FrameLayout.LayoutParams) attachmentButton.getLayoutParams();
            // The edit text starts right after the button: with margins 0 and a 48 px button,
            // leftMargin becomes 0 + 48 + 0 = 48.
            editTextLayoutParams.leftMargin = buttonLayoutParams.leftMargin + buttonLayoutParams.width + buttonLayoutParams.rightMargin;
            editText.setLayoutParams(editTextLayoutParams);
        }
    }

    public void hideAttachmentButton()
    {
        if (attachmentButton != null && attachmentButton.getVisibility() != View.GONE)
        {
            attachmentButton.setVisibility(View.GONE);

            // Restores the plain 14 dp margin that the constructor set.
            editTextLayoutParams.leftMargin = getHorizontalMargin();
            editText.setLayoutParams(editTextLayoutParams);
        }
    }

    /**
     * The text is set before disabling, so it stays visible under the translucent mask that
     * setEnabled(false) shows.
     */
    public void disableChatPromptWithMessage(String message)
    {
        editText.setText(message);
        setEnabled(false);
    }

    /**
     * Disables the children one by one and clears the text, without showing the mask or blocking
     * focus as setEnabled(false) does.
     */
    public void disableChatPrompt()
    {
        setViewEnable(messagingSendButton, false);
        speechInputMirror.setEnabled(false);
        if(attachmentButton != null)
            attachmentButton.setEnabled(false);
        editText.setEnabled(false);
        submitButton.setEnabled(false);
        editText.setText("");
        setEditTextBackgroundColor(Color.TRANSPARENT);
    }

    public void setHint(String hint)
    {
        editText.setHint(hint);
    }

    /**
     * Does nothing when no screen of that name exists; otherwise passes the photo and this prompt
     * through the screen's data map to a new modal.
     */
    private void presentPhotoEditScreen(Photo photo)
    {
        final Screen photoModalScreen = ApiInstance.data.getScreenByName("QuickBloxPhotoModal");

        if (photoModalScreen == null)
            return;

        photoModalScreen.data.put("photo_data", photo);
        photoModalScreen.data.put("photo_modal_action_data", this);

        PhotoModalViewController photoModalViewController = new PhotoModalViewController();
        photoModalViewController.screenData = photoModalScreen;
        photoModalViewController.setPhotoUuid(photo.uuid);

        NavigationController navigationController = mainAct.navigationController;

        // When a controller is already presented and has its own navigation controller, the modal
        // opens there so it stacks above it; otherwise the root navigation controller shows it.
        if (navigationController.presentedViewController != null)
        {
            BaseViewController presentedViewController = navigationController.presentedViewController;
            NavigationController presentedViewControllerNavigationController = presentedViewController.navigationController;

            if (presentedViewControllerNavigationController != null)
                presentedViewControllerNavigationController.showModalScreen(photoModalViewController, null);
            else
                navigationController.showModalScreen(photoModalViewController, null);
        }
        else
            navigationController.showModalScreen(photoModalViewController, null);
    }

    /**
     * Callbacks arrive once startListening runs in the mic click path; the session's end and error
     * both restore the text field.
     */
    private void setSpeechRecognizer()
    {
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(mainAct);
        speechRecognizer.setRecognitionListener(new RecognitionListener()
        {
            @Override
            public void onReadyForSpeech(Bundle bundle)
            {

            }

            @Override
            public void onBeginningOfSpeech()
            {

            }

            @Override
            public void onRmsChanged(float rmsdB)
            {
                // Passes the input level straight to the button, which scales its mic icon with
                // it.
                submitButton.setMicScale(rmsdB);
            }

            @Override
            public void onBufferReceived(byte[] bytes)
            {

            }

            @Override
            public void onEndOfSpeech()
            {
                // showInputField can run twice per session (end of speech, then error); it
                // tolerates that.
                showInputField();
            }

            @Override
            public void onError(int error)
            {
                showInputField();
            }

            @Override
            public void onResults(Bundle bundle)
            {
                // Only the first candidate is used; an empty or missing list submits nothing, but
                // the text is still cleared below.
                ArrayList<String> matches = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

                if (matches != null && matches.size() > 0)
                {
                    String mostLikelyResult = matches.get(0);
                    submitListener.onSubmit(mostLikelyResult);
                    onMicEnabledRunnable.run();
                }

                // Clears the edit text on every result, whether or not anything was submitted.
                editText.setText("");
            }

            @Override
            public void onPartialResults(Bundle bundle)
            {
                // Partial results arrive because the intent sets EXTRA_PARTIAL_RESULTS; each
                // replaces the mirror's text with the current top guess.
                ArrayList<String> matches = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

                if (matches != null && matches.size() > 0)
                    speechInputMirror.setText(matches.get(0));
            }

            @Override
            public void onEvent(int eventType, Bundle bundle)
            {

            }
        });
    }

    private void setSubmitButton()
    {
        // The button starts in mic mode; the text watcher updates the mode on later text changes.
        submitButton = new SendIcon(mainAct, chatVC);

        submitButton.setContentDescription(StringUtils.localized("Send"));

        int spacing18 = DimensionUtils.dpResToPx(getContext(), R.dimen.spacing_18);

        submitButtonLayoutParams = new FrameLayout.LayoutParams(
                submitButtonSize,
                submitButtonSize);
        submitButtonLayoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        // Right margin spacing_18 keeps the icon inside the touch area, which extends
        // submitButtonMargin past each of its sides.
        submitButtonLayoutParams.setMargins(0,
                buttonMargin,
                spacing18,
                buttonMargin);
        submitButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        submitButton.setLayoutParams(submitButtonLayoutParams);
        submitButton.setMicMode(true);
        addView(submitButton);
    }

    private View messagingSendButton;

    /**
     * Hides the SendIcon and puts the given view in its place; the watcher then drives this view's
     * enabled state instead of the mic mode.
     */
    public void setCustomSubmitButton(View button)
    {
        submitButton.setVisibility(View.GONE);
        messagingSendButton = button;

        messagingSendButton.setContentDescription(StringUtils.localized("Send message"));
        messagingSendButton.setBackgroundResource(R.drawable.gardafen_bg_general_focusable_rounded);

        FrameLayout.LayoutParams messagingSendLayoutParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        messagingSendLayoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        messagingSendLayoutParams.setMargins(0, buttonMargin, 0, buttonMargin);

        messagingSendButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        messagingSendButton.setLayoutParams(messagingSendLayoutParams);
        // Submits the raw text, untrimmed, and clears the field; a click before a listener is set
        // does nothing.
        messagingSendButton.setOnClickListener(v ->
        {
            if(submitListener != null)
            {
                submitListener.onSubmit(editText.getText().toString());
                editText.setText("");
            }
        });

        // The params object is the one already on editText, so the new right margin (0 +
        // buttonSize + 0) applies at the next layout, which addView below requests.
        editTextLayoutParams.rightMargin = messagingSendLayoutParams.leftMargin + messagingSendLayoutParams.width + messagingSendLayoutParams.rightMargin;

        // Starts disabled on empty text, matching what the watcher would set.
        setViewEnable(messagingSendButton, !TextUtils.isEmpty(editText.getText()));

        addView(messagingSendButton);
    }

    private void setSpeechInputMirror()
    {
        // Sits over the edit text, its 60 dp right margin keeping it clear of the send icon;
        // INVISIBLE keeps its layout space so the fades need no relayout.
        speechInputMirror = new TextView(mainAct);
        speechInputMirror.setTextColor(Color.BLACK);
        speechInputMirror.setText(SPEECH_INPUT_PROMPT);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = Math.round(15 * ApiInstance.density);
        layoutParams.leftMargin = Math.round(27 * ApiInstance.density);
        layoutParams.rightMargin = Math.round(60 * ApiInstance.density);
        layoutParams.bottomMargin = Math.round(15 * ApiInstance.density);
        speechInputMirror.setLayoutParams(layoutParams);
        addView(speechInputMirror);
        speechInputMirror.setVisibility(INVISIBLE);
    }

    private void setDisableMaskView()
    {
        // Clickable so it swallows touches on the disabled prompt; the maximum translationZ draws
        // it above every sibling, including ones added later.
        disableMaskView = new FrameLayout(getContext());
        LayoutParams flp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        disableMaskView.setLayoutParams(flp);
        disableMaskView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white_60p));
        disableMaskView.setClickable(true);
        disableMaskView.setFocusable(false);

        disableMaskView.setTranslationZ(Float.MAX_VALUE);
        disableMaskView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        disableMaskView.setVisibility(GONE);
        addView(disableMaskView);
    }

    private void setOnClickListeners(final MainActivity mainAct)
    {
        // Built once and reused for every listening session.
        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, mainAct.getPackageName());
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

        submitButton.setOnClickListener((View v) ->
        {
            if (speechRecognizerActive)
                return;

            // Mic mode means the text was empty at the last change; otherwise the tap sends the
            // text.
            if (submitButton.isInMicMode())
            {
                checkPermissions(() ->
                    {
                        ((ChatViewController) chatVC).stopTTS();
                        hideInputField();
                        speechRecognizer.startListening(intent);
                        speechRecognizerActive = true;
                        // Removed so edits during listening, such as clearing the field, do not
                        // switch the button out of mic mode.
                        editText.removeTextChangedListener(textWatcher);
                        Misc.hideSoftKeyboard(mainAct);

                    },
                    () ->
                    {
                        mainAct.showError(ApiInstance.activityHelper.getLocalizedString("Error") + ": " + ApiInstance.activityHelper.getLocalizedString("Microphone permission denied"));
                    });
            }
            else
            {
                // No null check here, unlike the custom button, so a listener must be set before
                // the send-mode tap.
                submitListener.onSubmit(editText.getText().toString());
                editText.setText("");
            }
        });
    }


    @SuppressLint("NewApi")
    public boolean hasMicPermission()
    {
        // True only when RECORD_AUDIO is granted right now.
        int permissionResult = mainAct.checkSelfPermission(Manifest.permission.RECORD_AUDIO);

        return permissionResult == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Granted permission runs the granted callback at once; otherwise a request starts, unless one
     * is already in progress, in which case neither callback runs for this tap.
     */
    private void checkPermissions(Runnable onPermissionsGranted, Runnable onPermissionsDenied)
    {
        if (!hasMicPermission())
        {
            if(!mainAct.permissionRequestInProgress())
            {
                // Both flags stay true until onMicPermissionResult resets them.
                mainAct.skipAuthPrompt = true;
                mainAct.permissionFlag = true;
                mainAct.setOnRequestPermissionResultCallback((int requestCode, String[] permissions, int[] grantResults) ->
                    onMicPermissionResult(onPermissionsGranted, onPermissionsDenied,
                        requestCode, permissions, grantResults)
                );

                // 28469 is the request code onMicPermissionResult compares against.
                mainAct.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 28469);
            }
        }
        else
            onPermissionsGranted.run();
    }

    private void onMicPermissionResult(Runnable onPermissionsGranted, Runnable onPermissionsDenied,
                                       int requestCode, String[] permissions, int[] grantResults)
    {
        // Flags reset for any request code, but callbacks run only for the microphone request.
        mainAct.skipAuthPrompt = false;
        mainAct.permissionFlag = false;

        if (requestCode == 28469) // Microphone permission request code.
        {
            // An empty result array counts as denied; any single non-granted entry also denies.
            boolean allPermissionsGranted = grantResults.length > 0;

            for(int grantResult: grantResults)
            {
                if (grantResult != PackageManager.PERMISSION_GRANTED)
                    allPermissionsGranted = false;
            }

            if (allPermissionsGranted)
            {
               onPermissionsGranted.run();
            }
            else
            {
                onPermissionsDenied.run();
            }
        }
    }

    public void setOnSubmitListener(OnSubmitListener submitListener) { this.submitListener = submitListener; }

    /**
     * Fades the edit text from 1 to 0.2 alpha over 300 ms while the mirror goes from 0 to 0.8,
     * then hides the edit text.
     */
    private void hideInputField()
    {
        if(fadeAnimator != null && fadeAnimator.isRunning())
            fadeAnimator.cancel();

        speechInputMirror.setVisibility(VISIBLE);
        setMicIndicator();
        fadeAnimator = ValueAnimator.ofFloat(1f, 0.2f);
        fadeAnimator.setDuration(300);
        fadeAnimator.start();
        isAnimating = true;

        fadeAnimator.addUpdateListener((ValueAnimator animation) ->
        {
            float alpha = (float) animation.getAnimatedValue();
            editText.setAlpha(alpha);
            speechInputMirror.setAlpha(1 -alpha);

        });
        fadeAnimator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {

            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // INVISIBLE keeps the field's space so the prompt keeps its height while
                // listening.
                editText.setVisibility(INVISIBLE);
                isAnimating = false;
                fadeAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {

            }
        });
    }

    private void showInputField()
    {
        // cancel() also fires the old animator's onAnimationEnd, which sets the edit text
        // INVISIBLE and fadeAnimator to null. It must run before setVisibility(VISIBLE) below so
        // that callback cannot hide the field again.
        if(fadeAnimator != null && fadeAnimator.isRunning())
            fadeAnimator.cancel();

        // Clears the guard so the next tap can start a new session.
        speechRecognizerActive = false;
        micIndicator.stopShadeAlphaAnim();
        // End of speech followed by an error calls this twice; the watcher is attached once.
        editText.removeTextChangedListener( textWatcher );
        editText.addTextChangedListener( textWatcher );

        // Reverse fade: edit text alpha 0 to 1, mirror 1 to 0, over 300 ms.
        fadeAnimator = ValueAnimator.ofFloat(0f, 1f);

        editText.setVisibility(VISIBLE);
        submitButton.resetMicScale();
        submitButton.setShadeAlpha(0);
        // Removing it here lets the next hideInputField add a fresh indicator without duplicates.
        if (indexOfChild(micIndicator) != -1)
            removeView(micIndicator);
        fadeAnimator.setDuration(300);
        fadeAnimator.start();
        isAnimating = true;

        fadeAnimator.addUpdateListener((ValueAnimator animation) ->
        {
            float alpha = (float) animation.getAnimatedValue();
            editText.setAlpha(alpha);
            speechInputMirror.setAlpha(1 -alpha);
        });

        fadeAnimator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {

            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                isAnimating = false;
                fadeAnimator = null;
                // Hides the mirror and resets its text so the next session starts from the prompt.
                speechInputMirror.setVisibility(INVISIBLE);
                speechInputMirror.setText(SPEECH_INPUT_PROMPT);

                // Focus request on the whole prompt, after the field is fully visible.
                requestFocus();
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {

            }
        });
    }

    /**
     * Applies the flag to each direct child, shows or hides the mask, and blocks or restores focus
     * to the children.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        for(int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);

            // Send buttons of that type follow the text, not the flag, so enabling the prompt with
            // an empty field leaves them disabled.
            if (child instanceof MessagingSendButton)
                setViewEnable(child, !TextUtils.isEmpty(editText.getText()));
            else
                child.setEnabled(enabled);
        }

        if (enabled)
        {
            disableMaskView.setVisibility(View.GONE);
            setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        }
        else
        {
            disableMaskView.setVisibility(View.VISIBLE);
            setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
    }

    /**
     * Also sets important for accessibility
     */
    private void setViewEnable(View view, boolean isEnabled)
    {
        // Disabled views are also dropped from accessibility, so screen readers skip an unusable
        // send button.
        view.setEnabled(isEnabled);
        view.setImportantForAccessibility(
                isEnabled ? IMPORTANT_FOR_ACCESSIBILITY_YES : IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    private int getHorizontalMargin()
    {
        // 14 dp in pixels; at density 3 this gives 42.
        return Math.round(14 * ApiInstance.density);
    }

    public int getBottomMargin()
    {
        // Pixel size of the bottom padding resource, for callers laying out around this prompt.
        return getResources().getDimensionPixelSize(R.dimen.gardafen_chat_prompt_bottom_padding);
    }

    /**
     * Receives the text to send, typed or recognized.
     */
    public interface OnSubmitListener
    {
        void onSubmit(String text);
    }
}
