/*
 * Runs a chat room screen: it reads participants, room id, configuration and auto-response
 * disclaimer from the screen data, shows messages as bubbles in the screen container and restyles
 * the shared navigation bar with a title, subtitle and tinted buttons. Messages arrive from action
 * responses (submits, attachments, fetch and pagination actions) and from decrypted PubNub
 * messages, and they pass through insertUniqueMessages, which drops or updates duplicates by
 * message id. The `messages` list follows the bubbles' on-screen order and drives the disclaimer,
 * action enabling and refresh parameters. setupScreenWithData must run before onStart, and onPause
 * or onStop give the navigation bar back and detach listeners.
 */
package com.gardafen.members.sdk.controllers

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.children
import androidx.core.view.iterator
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.api.Error
import com.gardafen.members.sdk.api.URLRequest
import com.gardafen.members.sdk.api.URLResponse
import com.gardafen.members.sdk.controllers.shared.BaseChatViewController
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Photo
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.data.field.FieldActionEvent
import com.gardafen.members.sdk.data.message.ChatActionData
import com.gardafen.members.sdk.data.message.ChatMessage
import com.gardafen.members.sdk.data.message.ChatParticipant
import com.gardafen.members.sdk.data.message.MessageRoomConfig
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.data.palette.TDPalette
import com.gardafen.members.sdk.nav.ScreenActivityType
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.allViews
import com.gardafen.members.sdk.utils.fieldData
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.ImageUploader
import com.gardafen.members.sdk.utils.JSON
import com.gardafen.members.sdk.utils.KeyboardUtil
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.PhotoHandler
import com.gardafen.members.sdk.utils.ScreenParser
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.accessibility.HeaderAccessibilityDelegate
import com.gardafen.members.sdk.utils.colormanager.ColorManager
import com.gardafen.members.sdk.utils.colormanager.ColorSet
import com.gardafen.members.sdk.utils.colormanager.DefaultColorManager
import com.gardafen.members.sdk.utils.extensions.AccessibilityUtils
import com.gardafen.members.sdk.utils.extensions.parseFields
import com.gardafen.members.sdk.utils.extensions.putAll
import com.gardafen.members.sdk.utils.extensions.containsOnCloseDeleteField
import com.gardafen.members.sdk.utils.extensions.deleteOnBackPressedViews
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.utils.field.FieldStateHandler
import com.gardafen.members.sdk.utils.field.IFieldStateHandler
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import com.gardafen.members.sdk.utils.messaging.DateDelimiterHelper
import com.gardafen.members.sdk.utils.messaging.MessageRoomPaginationHelper
import com.gardafen.members.sdk.utils.messaging.PaginationListener
import com.gardafen.members.sdk.utils.pubnub.BaseDecryptedPubNubListener
import com.gardafen.members.sdk.utils.pubnub.BasePubNubListener
import com.gardafen.members.sdk.utils.pubnub.MessageDecryptManager
import com.gardafen.members.sdk.utils.pubnub.PubNubHelper
import com.gardafen.members.sdk.views.ChatPrompt
import com.gardafen.members.sdk.views.HeaderLabel
import com.gardafen.members.sdk.views.TDImageButton
import com.gardafen.members.sdk.views.TDTextView
import com.gardafen.members.sdk.views.UnreadMessageView
import com.gardafen.members.sdk.views.chat.DateDelimiterView
import com.gardafen.members.sdk.views.chat.MessagingBubble
import com.gardafen.members.sdk.views.chat.MessagingBubbleActionButton
import com.gardafen.members.sdk.views.chat.MessagingBubbleText
import com.gardafen.members.sdk.views.chat.MessagingSendButton
import com.gardafen.members.sdk.views.chat.TextChatBubbleMessaging
import com.gardafen.ui.NumberUtils
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList
import java.util.Stack

/**
 * Besides the chat screen, it receives photo upload completion through onUploadComplete and
 * page-load requests through onLoadMore.
 */
open class MessageRoomViewController : BaseChatViewController(), ImageUploader.OnPhotoUploadCompleteListener,
  PaginationListener<JSONObject> {
  /**
   * Known chat participants. They are filled from screen data in obtainData and extended with new
   * ids in insertMessage. They are used for avatars, for detecting the user's own messages and for
   * the refresh parameters.
   */
  private val participants: MutableList<ChatParticipant> = ArrayList()
  /**
   * Assigned only in setupKeyboardListener, which setupScreenWithData calls. onStart, onStop and
   * onStartPopTransition read it, so they need setup to have run first, or the lateinit access
   * throws.
   */
  private lateinit var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener
  /**
   * Created by configureScrollDownButton and registered on the footer in onStart. It keeps the
   * scroll button's bottom margin equal to the footer height plus the standard margin. It stays
   * null until the button exists.
   */
  private var footerGlobalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
  /**
   * Non-null once subscribePubNubListener has registered a listener, which stops a second
   * subscription.
   */
  private var pubNubListener: BasePubNubListener? = null
  private var scrollDownButton: TDImageButton? = null
  private var subTitleTV: TDTextView? = null
  /**
   * The field currently showing the disclaimer bubble, or null when none is shown. Holding it lets
   * the bubble be removed before a new message is inserted and re-added after it.
   */
  private var autoResponseField: Field? = null
  /**
   * The last parsed room configuration, from screen data or a response.
   * createPhotoHandlerConfiguration reads it when the attachment button asks for options.
   */
  private var messageRoomConfig: MessageRoomConfig? = null

  /**
   * Becomes true after the first onStart runs its one-time bubble, scroll button and pagination
   * setup. Later starts only reattach the pagination scroll listener.
   */
  protected var initialized = false
  /**
   * Bubbles in display order, without duplicate message ids. Pagination inserts at explicit
   * positions, and live or submitted messages are appended.
   */
  protected var messages: MutableList<MessagingBubble> = mutableListOf()
  private var subtitleText: String? = null
  private var autoResponseText: String? = null
  /**
   * Subclasses can override this with false to skip creating the pagination helper in onStart.
   */
  protected open val isPaginationEnabled: Boolean = true
  /**
   * Read from "is_follow_up". When true, back navigation returns to the message list through
   * backToMessageListAction.
   */
  private var isFollowUpFlow = false
  /**
   * True from a dispatched pagination action until its success or failure. It blocks overlapping
   * onLoadMore calls and routes the next successful response with a messages array to
   * handlePaginationResponse.
   */
  private var isPaginationRequested = false
  /**
   * Ensures the unread divider is inserted at most once per controller.
   */
  private var isUnreadLineShown = false
  /**
   * A one-shot value: addParamsToSubmitMessage sends it with the next message and then clears it.
   */
  private var selectedCustomerServiceCategory: String? = null
  private var liveMessageDecrypt: Action? = null
  private var paginationHelper: MessageRoomPaginationHelper? = null
  /**
   * Room id from screen data. Live messages are accepted only when their message_room_id equals
   * it.
   */
  protected var roomId: Int? = null

  /**
   * Deserializes a JSON data object through its registered [JsonDeserializable];
   * otherwise the object itself is returned when it already has the requested type.
   */
  private inline fun <reified T : Any> deserializeDataObject(dataObject: Any?): T? {
    // For a JSONObject input, the deserializer registered for T's class is looked up. A missing or
    // mismatched entry is logged and treated as absent, so the code falls through to the plain
    // cast. Example: T = JSONObject with no registered entry logs an error and then returns the
    // same object.
    if (dataObject is JSONObject) {
      val container = JsonDeserializableContainer
      val deserializable = runCatching {
        val found = container.jsonDeserializableMap[T::class] as JsonDeserializable<*>?
          ?: throw IllegalStateException(
            "No [" + JsonDeserializable::class.simpleName + "] found for class " + T::class +
                ". It should be added manually to " + container::class.qualifiedName + ".jsonDeserializableMap"
          )
        @Suppress("UNCHECKED_CAST")
        found as? JsonDeserializable<T>
          ?: throw IllegalStateException("Deserializable [" + found::class + "] can not be cast to [" + T::class + "]")
      }.onFailure { Logger.TDLogE(container, it.message) }.getOrNull()
      val deserialized = deserializable?.fromJsonOrNull(dataObject)
      // A non-null decoded value wins over the raw object.
      if (deserialized != null) return deserialized as T
    }
    // Values that are not JSON, or JSON that did not decode, are returned only when they already
    // have type T. For example, asking for a String where the data holds a Boolean yields null.
    return dataObject as? T
  }

  /**
   * Reads the "fetch_action" screen data entry and parses it into an Action. It returns null when
   * the entry is absent or is not a JSON object.
   */
  private fun getFetchMessagesAction(): Action? {
    return deserializeDataObject<JSONObject>(Misc.screenDataObject(screen, FETCH_ACTION_KEY))
      ?.let { ScreenParser.parseAction(it) }
  }

  /**
   * Read again on every access from the "tint_color" screen data. Only a String value is used, and
   * anything else falls back to DEFAULT_TINT_COLOR. The screen and header color managers take it
   * when they are created.
   */
  private val tintColor: Int
    get() {
      val tintColor = deserializeDataObject<String>(Misc.screenDataObject(screenData, "tint_color"))
      return if (tintColor != null) ColorUtils.colorForColorString(
        mainAct, tintColor
      ) else DEFAULT_TINT_COLOR
    }

  override fun setupChatPrompt() {
    super.setupChatPrompt()
    // An explicit is_input_hidden Boolean decides visibility. Without it, the prompt stays GONE if
    // super left it GONE, and any other state, INVISIBLE included, becomes VISIBLE.
    val isInputHidden = deserializeDataObject<Boolean>(Misc.screenDataObject(screenData, IS_INPUT_HIDDEN_KEY))
    chatPrompt.visibility =
      if (isInputHidden ?: (chatPrompt.visibility == View.GONE)) View.GONE else View.VISIBLE
    chatPrompt.setEditTextTextColor(footerColorManager.getColorByName(PaletteValues.TEXT_INPUT))
    chatPrompt.setEditTextStrokeColor(footerColorManager.getColorByName(PaletteValues.TEXT_INPUT_OUTLINE))
    chatPrompt.setEditTextBackgroundColor(footerColorManager.getColorByName(PaletteValues.BACKGROUND))
    chatPrompt.setSeparatorBackgroundColor(footerColorManager.getColorByName(PaletteValues.SEPARATOR))
    chatPrompt.setEditTextStrokeFocusedColor(screenColorManager.getColorByName(PaletteValues.ACTIVE))

    val attachmentIcon: Drawable? =
      ResourcesCompat.getDrawable(chatPrompt.resources, R.drawable.ic_add_icon, null)
    // The attachment icon uses the ACTIVE color while the prompt is enabled and DISABLED
    // otherwise, so it follows chatPrompt.isEnabled set by handleConfiguration.
    val iconTint = ColorStateList(
      arrayOf(intArrayOf(android.R.attr.state_enabled), intArrayOf(-android.R.attr.state_enabled)),
      intArrayOf(
        screenColorManager.getColorByName(PaletteValues.ACTIVE),
        screenColorManager.getColorByName(PaletteValues.DISABLED)
      )
    )
    attachmentIcon?.setTintList(iconTint)
    // The photo handler configuration is passed as a lambda, not a value, so messageRoomConfig is
    // read each time the prompt invokes it and later configuration updates are picked up.
    chatPrompt.addAttachmentButton(
      { photo -> presentUploadPhotoScreen(photo) },
      { error -> onFileChoosingError(error) },
      attachmentIcon,
      { createPhotoHandlerConfiguration() }
    )
    chatPrompt.setCustomSubmitButton(
      MessagingSendButton(
        mainAct,
        screenColorManager.getColorByName(PaletteValues.ACTIVE),
        screenColorManager.getColorByName(PaletteValues.DISABLED)
      )
    )
  }

  /**
   * Copies the "requested_dates" and "message_id" arrays from the response into the fetch action's
   * data. Keys that are missing or null are skipped, and values that are not arrays are logged and
   * skipped. It returns null only when no fetch action is configured; with a null response the
   * action is returned as parsed.
   */
  private fun prepareFetchAction(responseJSON: JSONObject?): Action? {
    val fetchMessagesAction = getFetchMessagesAction()
    if (fetchMessagesAction != null) {
      if (responseJSON != null) {
        var dates: JSONArray? = null
        if (responseJSON.has(REQUESTED_DATES_KEY) && responseJSON.isNull(REQUESTED_DATES_KEY)
            .not()
        ) try {
          dates = responseJSON.getJSONArray(REQUESTED_DATES_KEY)
        } catch (e: Exception) {
          Logger.TDLogE(responseJSON, e.message)
        }
        if (dates != null) {
          fetchMessagesAction.data.put(REQUESTED_DATES_KEY, dates)
        }
      }

      if (responseJSON != null) {
        var ids: JSONArray? = null
        if (responseJSON.has(MESSAGE_ID_KEY) && responseJSON.isNull(MESSAGE_ID_KEY)
            .not()
        ) try {
          ids = responseJSON.getJSONArray(MESSAGE_ID_KEY)
        } catch (e: Exception) {
          Logger.TDLogE(responseJSON, e.message)
        }
        if (ids != null) {
          fetchMessagesAction.data.put(MESSAGE_ID_KEY, ids)
        }
      }
    }
    return fetchMessagesAction
  }

  /**
   * Applies the title and subtitle carried in a message's field data to the navigation bar. Each
   * is set only when present and non-null, so a message without them leaves the current texts.
   */
  private fun updateToolbar(fieldData: JSONObject?) {
    if (fieldData == null) return
    var title: String? = null
    if (fieldData.has(TITLE_KEY) && !fieldData.isNull(
        TITLE_KEY
      )
    ) {
      try {
        title = fieldData.getString(TITLE_KEY)
      } catch (e: Exception) {
        Logger.TDLogE(fieldData, e.message)
      }
    }
    if (title != null) {
      setTitle(title)
    }

    var subtitle: String? = null
    if (fieldData.has(SUBTITLE_KEY) && !fieldData.isNull(
        SUBTITLE_KEY
      )
    ) {
      try {
        subtitle = fieldData.getString(SUBTITLE_KEY)
      } catch (e: Exception) {
        Logger.TDLogE(fieldData, e.message)
      }
    }
    if (subtitle != null) {
      setSubtitle(subtitle)
    }
  }

  /**
   * Gives the next request empty params. Without this, the body, attachment id or category from a
   * previous request would be sent again. It runs after every successful action and on each
   * decrypted live message.
   */
  protected fun clearUrlRequest() {
    this.urlRequest = URLRequest()
  }


  /**
   * Applies "enable_message_id" and "disable_message_id" from a response to the matching text
   * bubble's action buttons. When both name the same id, the disable step runs second and wins. A
   * value that cannot be read as an int is logged and ignored.
   */
  fun updateMessagesState(responseJSON: JSONObject) {
    var enableMessageId: Int? = null
    if (responseJSON.has(ENABLE_MESSAGE_ID_KEY) && responseJSON.isNull(
        ENABLE_MESSAGE_ID_KEY
      )
        .not()
    ) try {
      enableMessageId = responseJSON.getInt(ENABLE_MESSAGE_ID_KEY)
    } catch (e: Exception) {
      Logger.TDLogE(responseJSON, e.message)
    }
    if (enableMessageId != null) {
      setEnableActionById(enableMessageId, true)
    }

    var disableMessageId: Int? = null
    if (responseJSON.has(DISABLE_MESSAGE_ID_KEY) && responseJSON.isNull(
        DISABLE_MESSAGE_ID_KEY
      )
        .not()
    ) try {
      disableMessageId = responseJSON.getInt(DISABLE_MESSAGE_ID_KEY)
    } catch (e: Exception) {
      Logger.TDLogE(responseJSON, e.message)
    }
    if (disableMessageId != null) {
      setEnableActionById(disableMessageId, false)
    }
  }

  /**
   * Runs once: it returns early if the button exists. The button is added to rootView with
   * RelativeLayout rules for the bottom-right corner. If rootView is not a ViewGroup, the button
   * is created but never attached.
   */
  private fun configureScrollDownButton() {
    if (scrollDownButton != null) return

    val scrollDown = TDImageButton(mainAct)
    scrollDown.setImageResource(R.drawable.ic_fast_scroll)
    // A click scrolls to the newest message and moves accessibility focus to it.
    scrollDown.setOnClickListener { v: View? ->
      this.scrollDown()
      focusLastMessage()
    }
    (rootView as? ViewGroup)?.addView(scrollDown)

    val layoutParams = RelativeLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,
      mainAct.pixDimen(
        R.dimen.gardafen_scroll_down_image
      )
    )
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
    // The bottom margin is the standard margin plus the footer height, so the button sits above
    // the chat prompt.
    layoutParams.bottomMargin = scrollButtonBottomMargin
    layoutParams.marginEnd = mainAct.pixDimen(R.dimen.gardafen_general_horizontal_margin)
    scrollDown.layoutParams = layoutParams
    scrollDown.background = ContextCompat.getDrawable(
      mainAct, R.drawable.gardafen_bg_circle_blue
    )
    scrollDown.backgroundTintList =
        ColorStateList.valueOf(screenColorManager.getColorByName(PaletteValues.FAST_SCROLL))
    scrollDown.contentDescription = StringUtils.localized("Back to the last message")

    scrollDown.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    // TalkBack visits the button after the subtitle in the header.
    AccessibilityUtils.onInitializeAccessibilityNodeInfo(
      scrollDown
    ) { _, info ->
      info.setTraversalAfter(subTitleTV)
    }

    // With TalkBack off, the button starts pushed below its resting place by its height plus
    // margin, which hides it until animateScrollDown slides it in. With TalkBack on, it stays in
    // place, and no scroll listener is installed to move it.
    if (!ApiInstance.isTalkbackEnabled()) {
      // The height is only known after layout. Otherwise a one-shot layout listener applies the
      // offset on the first layout and removes itself.
      if (ViewCompat.isLaidOut(scrollDown) && !scrollDown.isLayoutRequested) {
        scrollDown.translationY = (scrollDown.height + scrollButtonBottomMargin).toFloat()
      } else {
        scrollDown.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
          override fun onLayoutChange(
            view: View, left: Int, top: Int, right: Int, bottom: Int,
            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
          ) {
            view.removeOnLayoutChangeListener(this)
            view.translationY = (view.height + scrollButtonBottomMargin).toFloat()
          }
        })
      }
    }

    this.scrollDownButton = scrollDown
    // Setting layout params requests another layout pass, so the margin is written only when the
    // footer height has changed.
    this.footerGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
      scrollDownButton?.let { button ->
        val params = button.layoutParams as ViewGroup.MarginLayoutParams
        // Setting the params asks for another layout, so only a changed margin is set.
        if (params.bottomMargin != scrollButtonBottomMargin) {
          params.bottomMargin = scrollButtonBottomMargin
          button.layoutParams = params
        }
      }
    }
  }

  override fun setupScreenWithData(screen: Screen) {
    // A missing bar color defaults to "black", and the progress bar option is forced on before
    // super builds the screen.
    if (screen.barColor.isNullOrEmpty())
      screen.barColor = "black"
    screen.params.add("TDScreenOptionHideProgressBar")
    // Date delimiter fields are removed from the screen data here and recomputed as views once the
    // bubbles exist.
    DateDelimiterHelper.removeDateDelimiterFields(screen)
    // obtainData must run before augmentFieldsWithParticipant so the participants list is filled
    // when fields are matched to participants.
    obtainData()
    augmentFieldsWithParticipant(screen.fields)
    // The navigation bar snapshot is skipped when the last controller on the stack is already a
    // MessageRoomViewController.
    if (!isLastControllerMessageRoom()) {
      navigationController.createSnapshot()
    }
    super.setupScreenWithData(screen)
    setUpToolbar()
    addTechnicalField()
    configureScreenContent()
    configurePubNub()
    obtainConfiguration()
    DateDelimiterHelper.updateDateDelimiterViews(this, screenItemsContainer)
    // Default bubble type for generated disclaimer fields. copyUserMessageParameters later
    // overwrites it with the type of the user's own bubbles.
    bubbleFieldType = "messageRoomBubble"
    rootScrollView.overScrollMode = View.OVER_SCROLL_NEVER
    if (!ApiInstance.isTalkbackEnabled()) {
      rootScrollView.viewTreeObserver.addOnScrollChangedListener {
        // The button shows once more than 150 px of content remains below the viewport. Example:
        // content bottom 3000, scroll view height 1000, scrollY 1900 gives 100, so it hides;
        // scrollY 1500 gives 500, so it shows.
        val thresholdToShowButton = 150
        val scrollViewY = rootScrollView.scrollY
        val rootViewGroup = rootScrollView.getChildAt(0)
        val heightDiff = rootViewGroup.bottom -
            (rootScrollView.height + scrollViewY)
        val shouldHide = heightDiff <= thresholdToShowButton
        animateScrollDown(shouldHide)
      }
    }

    setupKeyboardListener()
  }

  // Scrolls the conversation down whenever the keyboard is opened or closed.
  private fun setupKeyboardListener() {
    globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
      // Captured when the listener object is created in setupScreenWithData, so the first layout
      // callback compares against the keyboard state at setup time.
      private var lastState = KeyboardUtil.isKeyboardOpen(activity)

      override fun onGlobalLayout() {
        val keyboardOpen = KeyboardUtil.isKeyboardOpen(activity)
        if (keyboardOpen != lastState) {
          scrollDown()
          lastState = keyboardOpen
        }
      }
    }
  }

  /**
   * Without a room configuration, camera and photo library are both allowed and the file types are
   * unrestricted (null).
   */
  private fun createPhotoHandlerConfiguration(): PhotoHandler.PhotoHandlerConfiguration {
    Logger.TDLogV(this, "Create configuration ")
    val config = messageRoomConfig
    return if (config != null) {
      PhotoHandler.PhotoHandlerConfiguration(
        config.isCameraAllowed, config.isPhotoLibraryAllowed, true, config.allowedFileTypes
      )
    } else {
      PhotoHandler.PhotoHandlerConfiguration(true, true, true, null)
    }
  }

  /**
   * Detaches both layout listeners when the pop transition starts. It also makes the progress bar
   * important for accessibility again, undoing setUpToolbar.
   */
  override fun onStartPopTransition() {
    super.onStartPopTransition()
    rootView.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
    footerGlobalLayoutListener?.let {
      footerItemsContainer.viewTreeObserver.removeOnGlobalLayoutListener(it)
    }
    AccessibilityUtils.makeImportantForAccessibility(navigationController.progressBar)
  }

  private fun augmentFieldsWithParticipant(fields: List<Field>) {
    for (field in fields) {
      augmentFieldWithParticipant(field)
    }
  }

  /**
   * A field is left untouched when no participant has its message's participant id. A match stores
   * the ChatParticipant object under data["participant"].
   */
  private fun augmentFieldWithParticipant(
    field: Field,
    chatMessage: ChatMessage = ChatMessage.fromField(field)
  ) {
    val participantData =
        participants.find { chatMessage.participantId == it.id } ?: return
    field.data["participant"] = participantData
  }

  override fun getHeadingView(): View? = navigationController.progressBarTitle

  private fun setUpToolbar() {
    // The screen's own header is hidden, and the navigation bar's progress bar area acts as the
    // room header instead.
    header?.visibility = View.GONE

    val progressBar = navigationController.progressBar
    AccessibilityUtils.makeNotImportantForAccessibility(progressBar)

    // In the follow-up flow, the back arrow returns to the message list instead of popping
    // normally.
    if (isFollowUpFlow) {
      navigationController.backButton.setOnClickListener {
        backToMessageListAction()
      }
    }
    configureNavigationButtons()
    setToolbarTexts()
    val title = navigationController.progressBarTitle
    ViewCompat.setAccessibilityDelegate(title, HeaderAccessibilityDelegate(title))
  }

  /**
   * The title fades in only when its text changes, so returning to the same room does not animate
   * the title or subtitle again.
   */
  private fun setToolbarTexts() {
    navigationController?.let { navigationController ->
      val animated = navigationController.progressBarTitle.text != screen.title
      navigationController.setTitleText(
        screen.title, headerColorManager.getColorStringByName(PaletteValues.TEXT)
      )
      navigationController.showTitle(animated)
      createSubtitle(navigationController.progressBar)
      showSubtitle(animated)
    }
  }

  /**
   * Type-checked reads ignore values of the wrong type for the disclaimer, follow-up flag and room
   * id. "participants" must be a JSONArray or absent, and "subtitle" a String or absent, because a
   * plain cast throws on other types. Participants are appended, not replaced.
   */
  private fun obtainData() {
    val autoResponse = Misc.screenDataObject(screen, AUTO_RESPONSE_DISCLAIMER_KEY)
    if (autoResponse is String) {
      autoResponseText = autoResponse
    }
    val isFollowUp = Misc.screenDataObject(screen, "is_follow_up")
    if (isFollowUp is Boolean) {
      isFollowUpFlow = isFollowUp
    }
    val participantsArray = Misc.screenDataObject(screen, SCREEN_PARTICIPANTS_KEY) as JSONArray?
    if (participantsArray != null) {
      for (index in 0 until participantsArray.length()) {
        participants.add(ChatParticipant.fromJson(participantsArray.getJSONObject(index)))
      }
    }
    val screenRoomId = Misc.screenDataObject(screen, "room_id")
    if (screenRoomId is Int) {
      roomId = screenRoomId
    }
    subtitleText = Misc.screenDataObject(screen, SUBTITLE_KEY) as String?
  }

  /**
   * Aligns bubbles to the top, offsets them below the header and paints the background from the
   * screen palette. The footer loses its padding. onConfigurationChanged runs this again.
   */
  private fun configureScreenContent() {
    screenItemsContainer.gravity = Gravity.TOP
    screenItemsContainer.setPadding(
      0,
      mainAct.resources.getDimensionPixelSize(R.dimen.gardafen_message_room_top_offset), 0, 0
    )
    val backgroundColor = screenColorManager.getColorByName(PaletteValues.BACKGROUND)
    screenItemsContainer.setBackgroundColor(backgroundColor)
    footerItemsContainer.setPadding(0, 0, 0, 0)
  }

  override fun createFieldStateHandler(): IFieldStateHandler {
    // Passed as a function, not a fixed set, so bubble action buttons, field views, the root view
    // and the progress bar are collected when the handler calls it, including bubbles added later.
    val viewsProvider = fun(): Set<View> {
      val actionButtons = messages.filterIsInstance<MessagingBubbleText>().flatMap { messageText ->
        messageText.actionButtonsList
      }

      val fieldsViews = screenData.fields.flatMap { field -> field.allViews() }
      val views = actionButtons + fieldsViews + rootView + navigationController.progressBar
      return views.toSet()
    }

    return FieldStateHandler(viewsProvider, createDefaultStateHandlersProvider())
  }

  /**
   * Only empties the two lists; bubble views already in the container stay.
   */
  protected fun clearMessagesAndParticipants() {
    messages.clear()
    participants.clear()
  }

  /**
   * screen.title is updated too, so setToolbarTexts shows the new title when the screen is shown
   * again after a pop.
   */
  private fun setTitle(title: String) {
    screen.title = title
    navigationController.progressBarTitle.text = title
  }

  /**
   * The text is kept so createSubtitle can reapply it after revertChanges discards the subtitle
   * view.
   */
  private fun setSubtitle(subtitle: String) {
    subtitleText = subtitle
    subTitleTV?.text = subtitle
  }

  /**
   * Pagination mode (true) inserts each message at its index in the list, places the older page at
   * the top without scrolling or announcements, and checks the disclaimer once at the end.
   * Otherwise messages are appended, and only the last one gets scroll, focus and announcement
   * handling. Example: a page of three goes to positions 0, 1 and 2.
   */
  private fun insertUniqueMessages(
    messages: List<Field>, shouldHandleAutoResponse: Boolean = false
  ) {
    if (shouldHandleAutoResponse) {
      messages.forEachIndexed { index, message ->
        insertUniqueMessage(message, index, handleLastMessage = false)
      }
      handleAutoResponseMessage()
    } else {
      messages.forEachIndexed { index, message ->
        insertUniqueMessage(message, -1, index == messages.size - 1)
      }
    }
    // Date delimiters are recomputed after every batch so they match the new order.
    DateDelimiterHelper.updateDateDelimiterViews(this, screenItemsContainer)
  }

  protected fun insertUniqueMessage(message: Field, position: Int = -1, handleLastMessage: Boolean = false) {
    // Deduplicates by messageId: a known message updates its bubble in place, and a new one is
    // inserted. The disclaimer is removed first so it can be re-added below the new message.
    val chatMessage = ChatMessage.fromField(message)
    val existingMessage = messages.find { existingMessage -> existingMessage.chatMessage.messageId == chatMessage.messageId }

    if (existingMessage != null) {
      updateExistingMessage(existingMessage, chatMessage)
    } else {
      removeAutoResponseField()
      // Captured before insertion, because the new bubble makes the content taller and would
      // otherwise make the view look scrolled up.
      val scrolledToBottom = !rootScrollView.canScrollVertically(1)
      insertMessage(message, position)
      if (handleLastMessage) {
        this.handleLastMessage(scrolledToBottom)
      }
    }
    // A LastActiveLink message, new or updated, leaves only the newest such bubble with active
    // buttons.
    if (message.params?.contains("TDFieldOptionMessagingLastActiveLink") == true) {
      disableAllActionsExceptLast()
    }
  }

  /**
   * Only text bubbles can be updated; other bubble types ignore repeated messages.
   */
  private fun updateExistingMessage(existingBubble: MessagingBubble, newMessage: ChatMessage) {
    if (existingBubble is MessagingBubbleText) {
      existingBubble.updateMessage(newMessage)
    }
  }

  /**
   * Does nothing for an unchanged text. Otherwise it drops the current disclaimer bubble and
   * re-creates it only when the last message still qualifies.
   */
  private fun updateAutoResponseDisclaimer(newDisclaimerMessage: String) {
    if (autoResponseText == newDisclaimerMessage) return

    removeAutoResponseField()
    autoResponseText = newDisclaimerMessage
    val shouldShowAutoResponse = shouldShowAutoResponse(messages.lastOrNull())

    if (shouldShowAutoResponse) {
      createAutoResponseMessage()
    }
  }

  /**
   * Clearing the reference is what lets createAutoResponseMessage build a new disclaimer later.
   */
  private fun removeAutoResponseField() {
    autoResponseField?.let {
      removeField(it.name)
      autoResponseField = null
    }
  }

  /**
   * Scrolls to the bottom when a disclaimer was added or the user was already at the bottom. A
   * shown disclaimer takes accessibility focus. Otherwise only an incoming inbox bubble (type
   * messageRoomBubble, not right-aligned) is announced.
   */
  private fun handleLastMessage(
    shouldScrollDown: Boolean
  ) {
    val autoResponseDisplayed = handleAutoResponseMessage()

    if (autoResponseDisplayed || shouldScrollDown) {
      scrollDown()
    }

    if (autoResponseDisplayed) {
      focusLastMessage()
    } else {
      val lastMessage = messages.lastOrNull()?.viewField
      val isLastMessageFromInbox = lastMessage?.type == "messageRoomBubble"
      val shouldAnnounceNewMessage =
        isLastMessageFromInbox && lastMessage?.params?.contains("TDFieldOptionRight") != true

      if (shouldAnnounceNewMessage) {
        lastMessage?.let(::announceReceivedMessage)
      }
    }
  }

  /**
   * Takes the container's last child, which may be a bubble, the disclaimer or another inserted
   * view, and focuses its best accessibility target.
   */
  private fun focusLastMessage() {
    screenItemsContainer.children.lastOrNull()
      ?.let { AccessibilityUtils.findBestAccessibilityView(it, true) }
      ?.let(::focusAccessibilityView)
  }

  /**
   * Returns true whenever the last bubble qualifies, even when a disclaimer already existed and
   * nothing new was created.
   */
  private fun handleAutoResponseMessage(): Boolean {
    val shouldCreateAutoResponseMessage = shouldShowAutoResponse(messages.lastOrNull())

    if (shouldCreateAutoResponseMessage) {
      createAutoResponseMessage()
      return true
    }
    return false
  }

  /**
   * The inserted text is the title, ". ", then the subtitle if non-empty. Example: title "Support"
   * with subtitle "Online" gives "Support. Online", and an empty subtitle gives "Support. ".
   */
  private fun announceReceivedMessage(
    message: Field
  ) {
    val headingName = navigationController.progressBarTitle.text
    val subtitle = subTitleTV?.text
    val navigationText = buildString {
      append(headingName).append(". ")
      if (subtitle != null && subtitle.isNotEmpty()) append(subtitle)
    }
    val announcementText =
      StringUtils.localized("You received new message now, for: %s", navigationText)
    screenItemsContainer.announceForAccessibility(announcementText)
  }

  private fun configureMessagingBubble(bubble: MessagingBubble, position: Int = -1) {
    // A bubble whose id is already registered is skipped entirely. This lets
    // configureMessageBubbles and insertMessage both call this for the same bubble without a
    // second listener or list entry.
    val isNewMessage = !messages.any { it.chatMessage.messageId == bubble.chatMessage.messageId }

    if (isNewMessage) {
      if (bubble is TextChatBubbleMessaging) {
        showTextChatBubble(bubble)
      }

      if (bubble is MessagingBubbleText) {
        bubble.setActionClick(object : MessagingBubbleActionButton.OnActionButtonClickListener {
          // A button without an action does nothing. Otherwise the action runs first, then the
          // button's ON_CLICK event states are applied.
          override fun onActionButtonClick(it: ChatActionData) {
            val action = it.action ?: return
            handleBubbleActionClick(action, bubble)
            handleActionEvent(FieldActionEvent.ON_CLICK_EVENT, it.actionEventStates)
          }
        })
      }

      // An explicit position inserts into the list there and must lie within 0..messages.size. The
      // value -1 appends.
      if (position != -1) {
        messages.add(position, bubble)
      } else {
        messages.add(bubble)
      }
    }
  }

  private fun showTextChatBubble(textChatBubble: TextChatBubbleMessaging) {
    textChatBubble.setVerticalMargins(
      mainAct.resources.getDimensionPixelSize(R.dimen.gardafen_general_half_horizontal_margin),
    )
    textChatBubble.setDetailsText()
    // show is posted to the handler, so it runs after the current insertion pass returns.
    mainAct.handler.post { textChatBubble.show(null) }
  }

  /**
   * Makes the subtitle visible and, when animated, fades it from transparent to opaque over 250
   * ms.
   */
  private fun showSubtitle(
    animated: Boolean
  ) {
    val subtitle = subTitleTV ?: return

    subtitle.visibility = View.VISIBLE

    if (animated) {
      subtitle.alpha = 0f
      subtitle.animate()
        .alpha(1f)
        .setDuration(250L)
        .start()
    }
  }

  /**
   * Open hook: subclasses can intercept bubble button actions. By default they run through
   * handleAction, which hides the keyboard.
   */
  protected open fun handleBubbleActionClick(action: Action, messagingBubbleText: MessagingBubbleText) {
    handleAction(action)
  }

  protected open fun disableActions(bubble: MessagingBubbleText) {
    bubble.disableActions()
  }

  /**
   * Reuses a subtitle view already in the progress bar container, found by id, or creates a hidden
   * one centred below the title. Either way, the stored subtitle text and header text color are
   * applied on every call. The container's layout params are reset to wrap content only when no
   * subtitle view is held yet.
   */
  private fun createSubtitle(progressBarContainer: RelativeLayout) {
    if (subTitleTV == null) {

      progressBarContainer.layoutParams =
        RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        )
      val id = R.id.gardafen_subtitle_view

      var subTitleTV = progressBarContainer.findViewById<TDTextView>(id)
      if (subTitleTV == null) {
        subTitleTV = TDTextView(mainAct, null)
        subTitleTV!!.id = id
        subTitleTV!!.visibility = View.GONE
        val layoutParams =
          RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
          )
        layoutParams.addRule(RelativeLayout.BELOW, R.id.progress_bar_title)
        layoutParams.bottomMargin =
          mainAct.resources.getDimensionPixelSize(R.dimen.gardafen_general_half_horizontal_margin)
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        subTitleTV!!.layoutParams = layoutParams
        progressBarContainer.addView(subTitleTV)
        // The subtitle is marked as a heading and read after the title by TalkBack.
        ViewCompat.setAccessibilityDelegate(subTitleTV, HeaderAccessibilityDelegate(subTitleTV))
        AccessibilityUtils.onInitializeAccessibilityNodeInfo(
          subTitleTV,
        ) { _, info ->
          info.setTraversalAfter(navigationController.progressBarTitle)
        }
      }
      this.subTitleTV = subTitleTV
    }
    subTitleTV?.let {
      it.text = subtitleText
      it.setTextColor(headerColorManager.getColorByName(PaletteValues.TEXT))
    }
  }

  /**
   * Removes the view from the bar but keeps the reference; revertChanges clears it.
   */
  protected fun removeSubtitle() {
    navigationController.progressBar.removeView(subTitleTV)
  }

  /**
   * Gives the shared navigation bar back to other screens. It hides the title, drops the heading
   * delegate, shows the progress indicator again and removes the subtitle view found by id.
   * Nulling the reference makes createSubtitle build a fresh view next time.
   */
  private fun revertChanges() {
    navigationController.revertChanges()
    navigationController.hideTitle(true)
    ViewCompat.setAccessibilityDelegate(navigationController.progressBarTitle, null)
    navigationController.setProgressBarIndicatorVisibility(View.VISIBLE)
    val progressBarContainer = navigationController.progressBar
    subTitleTV?.text = ""
    progressBarContainer.removeView(progressBarContainer.findViewById(R.id.gardafen_subtitle_view))
    subTitleTV = null
  }

  /**
   * Finds the first bubble flagged isFirstUnread and inserts the unread divider above it, or above
   * its date delimiter when one directly precedes it. Example: bubble at child 5 with a delimiter
   * at 4 puts the divider at 4. It returns true so the caller skips scrolling to the bottom.
   */
  private fun handleUnreadMessage(): Boolean {
    val firstUnreadBubble =
      messages.find { it.chatMessage.data.isFirstUnread }
    if (firstUnreadBubble is View) {
      if (!isUnreadLineShown) {
        val elementIndex = screenItemsContainer.indexOfChild(firstUnreadBubble)
        val unreadElementIndex =
          if (screenItemsContainer.getChildAt(elementIndex - 1) is DateDelimiterView) elementIndex - 1 else elementIndex
        createViewForField(
          screenItemsContainer, unreadElementIndex, UnreadMessageView.createDefaultField()
        )
        isUnreadLineShown = true
        // Posted so the scroll happens after the divider has been laid out and its bottom is
        // known.
        mainAct.handler.post {
          val unreadView =
            screenItemsContainer.getChildAt(unreadElementIndex)
          rootScrollView.smoothScrollTo(0, unreadView.bottom)
        }
        return true
      }
    }
    return false
  }


  /**
   * Disclaimers generated later reuse the user's bubble type through bubbleFieldType.
   */
  private fun copyUserMessageParameters(bubble: MessagingBubble) {
    bubbleFieldType = bubble.viewField.type
  }

  /**
   * A bubble counts as the user's when its participant id equals the first participant of type
   * "Member", or when it is right-aligned.
   */
  private fun checkIsUserMessage(bubble: MessagingBubble): Boolean {
    val userId = participants.find { participant: ChatParticipant -> participant.type == USER_PARTICIPANT_TYPE }?.id
    val isRightAligned = bubble.viewField.params.contains("TDFieldOptionRight")
    return bubble.chatMessage.participantId == userId || isRightAligned
  }

  override fun onStart(
    activityType: ScreenActivityType, metaData: HashMap<ScreenTransitionDataKey, Any>?
  ) {
    super.onStart(activityType, metaData)
    // Only the first start builds bubble state, the scroll button and pagination. Later starts
    // reattach the pagination scroll listener that onPause or onStop disposed.
    configureToolbar(activityType)

    if (!initialized) {
      configureMessageBubbles()
      configureScrollDownButton()
      if (isPaginationEnabled) {
        configurePagination()
      }
      initialized = true
    } else {
      paginationHelper?.attachScrollListener()
    }

    // Removing before adding keeps a single registration however often onStart runs.
    rootView.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
    rootView.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
    footerGlobalLayoutListener?.let {
      footerItemsContainer.viewTreeObserver.removeOnGlobalLayoutListener(it)
      footerItemsContainer.viewTreeObserver.addOnGlobalLayoutListener(it)
    }

    // Arriving from BhIntakeViewController runs the fetch action with no extra response data.
    val previousController = metaData?.get(ScreenTransitionDataKey.FROM_CONTROLLER)
    if (previousController is BhIntakeViewController) {
      handleFetchAction()
    }
  }

  /**
   * Texts and buttons are re-applied only when this screen returns through a pop. The shade is
   * hidden, the background taken from the header palette, and accessibility focus moved to the
   * title every time.
   */
  private fun configureToolbar(
    activityType: ScreenActivityType
  ) {
    if (activityType == ScreenActivityType.POP_SCREEN) {
      setToolbarTexts()
      configureNavigationButtons()
    }
    navigationController.progressBarShade.visibility = View.GONE
    navigationController.setProgressBarBackground(
      headerColorManager.getColorByName(PaletteValues.BACKGROUND), null
    )
    focusAccessibilityView(navigationController.progressBarTitle)
  }

  /**
   * peek() gives the top controller. The bar is restored only when the top is not a message room,
   * so moving between rooms keeps the room header.
   */
  override fun onPause() {
    val previousController = navigationController.controllers.peek()
    if (previousController !is MessageRoomViewController) {
      revertChanges()
      removeSubtitle()
    }
    paginationHelper?.dispose()
    super.onPause()
  }

  /**
   * Restores the header and bar only when the controller below the top is not a message room. It
   * always detaches listeners, disposes pagination and unsubscribes from PubNub.
   */
  override fun onStop() {
    if (!isPreviousControllerMessageRoom()) {
      header?.visibility = View.VISIBLE
      removeSubtitle()
      revertChanges()
    }

    rootView.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
    footerGlobalLayoutListener?.let {
      footerItemsContainer.viewTreeObserver.removeOnGlobalLayoutListener(it)
    }
    paginationHelper?.dispose()

    val progressBar = navigationController.progressBar
    AccessibilityUtils.makeImportantForAccessibility(progressBar)
    unsubscribePubNubListener()
    super.onStop()
  }

  private fun isLastControllerMessageRoom(): Boolean =
    navigationController.controllers.lastOrNull() is MessageRoomViewController

  /**
   * Index lastIndex - 1 is the controller below the top; with fewer than two controllers, it
   * returns false.
   */
  private fun isPreviousControllerMessageRoom(): Boolean {
    val previousControllerIndex = navigationController.controllers.lastIndex - 1
    val previousController =
      if (previousControllerIndex >= 0) navigationController.controllers[previousControllerIndex] else null
    return previousController is MessageRoomViewController
  }

  /**
   * The user's own bubbles set the disclaimer bubble type. Every other bubble gets its
   * participant's avatar, or null when the participant is unknown.
   */
  protected open fun configureMessageParticipant(bubble: MessagingBubble) {
    if (checkIsUserMessage(bubble)) {
      copyUserMessageParameters(bubble)
    } else {
      bubble.setAvatarImage(getParticipantData(bubble))
    }
  }

  private fun getParticipantData(bubble: MessagingBubble): ChatParticipant? {
    return participants.find { it.id == bubble.chatMessage.participantId }
  }

  /**
   * Walks the bubbles that super created from the screen fields. It then shows the disclaimer if
   * needed, and jumps to the unread divider or else to the bottom.
   */
  private fun configureMessageBubbles() {
    for (i in 0 until screenItemsContainer.childCount) {
      val child = screenItemsContainer.getChildAt(i)
      if (child is MessagingBubble) {
        configureMessageParticipant(child)
        configureMessagingBubble(child)
      }
    }
    handleAutoResponseMessage()
    if (!handleUnreadMessage()) {
      scrollDown()
    }
  }


  /**
   * Open rule: a disclaimer follows a user's message that is not a system message. A null last
   * bubble never gets one.
   */
  protected open fun shouldShowAutoResponse(bubble: MessagingBubble?): Boolean {
    bubble ?: return false
    val userParticipantVerification = checkIsUserMessage(bubble)
    val systemMessageClassVerification =
      bubble.viewField.params.contains("TDFieldOptionMessagingSystem")
    return userParticipantVerification && !systemMessageClassVerification
  }

  override fun submitChatMessage(text: String?) {
    // Null, empty or whitespace-only text is dropped before any request is made.
    if (text.isNullOrBlank()) return
    super.submitChatMessage(text)
  }

  /**
   * Puts the text under "body", then merges "create_message_params" from screen data, which
   * overwrites equal keys. A pending customer service category is attached once and cleared.
   */
  override fun addParamsToSubmitMessage(text: String?) {
    super.addParamsToSubmitMessage(text)
    val params = urlRequest.params
    params[CREATE_MESSAGE_MESSAGE_KEY] = text
    val createMessageParams = Misc.screenDataObject(screen, CREATE_MESSAGE_PARAMS_KEY)
    if (createMessageParams is JSONObject) {
      urlRequest.params.putAll(JSON.toMap(createMessageParams))
    }
    selectedCustomerServiceCategory?.let { category ->
      urlRequest.params[MESSAGE_TYPE_CD_KEY] = category
      selectedCustomerServiceCategory = null
    }
  }

  /**
   * The attachment id goes in first so it travels in the same request as the body. This path does
   * not go through submitChatMessage's blank check, so an attachment with an empty description is
   * still sent.
   */
  private fun sendAttachmentMessage(uuid: String?, description: String?) {
    urlRequest.params[CREATE_MESSAGE_ATTACHMENT_ID_KEY] = uuid
    addParamsToSubmitMessage(description)
    screenActionRequested()
  }

  /**
   * Nothing happens when no modal screen with that name is known. When a modal with its own
   * navigation controller is already presented, the photo screen opens there and the return skips
   * the outer call; otherwise the activity's navigation controller shows it.
   */
  private fun presentUploadPhotoScreen(photo: Photo?) {
    val photoModalScreen =
      ApiInstance.data.getScreenByName(PHOTO_MODAL_SCREEN_NAME) ?: return
    photoModalScreen.data["photo_data"] = photo
    photoModalScreen.data["photo_modal_action_data"] = this
    val photoModalController = PhotoModalViewController()
    photoModalController.screenData = photoModalScreen
    photoModalController.photoUuid = photo?.uuid
    photoModalController.callingController = this

    val navigationController =
        mainAct.navigationController

    (navigationController.presentedViewController?.navigationController
      ?.run {
        this.showModalScreen(photoModalController, null)
        return
      } ?: navigationController).showModalScreen(photoModalController, null)
  }

  override fun onUploadComplete(newData: JSONObject?) {
    navigationController.hideModalScreen()
    // optString gives "" for missing keys, so uuid and description are null only when newData
    // itself is null.
    sendAttachmentMessage(newData?.optString("uuid"), newData?.optString("description"))
  }

  /**
   * The prompt is enabled when writing is allowed, and shown only when writing is allowed and the
   * input is not hidden.
   */
  private fun handleConfiguration(configuration: MessageRoomConfig) {
    chatPrompt.isEnabled = configuration.isWritingAllowed
    chatPrompt.visibility =
      if (!configuration.isInputHidden && configuration.isWritingAllowed) View.VISIBLE else View.GONE
  }

  /**
   * Reads "data.configuration" from a response. The stored configuration is replaced even with
   * null, so a response without one resets the photo options to their defaults.
   */
  private fun handleConfiguration(response: JSONObject) {
    val messageRoomConfig: MessageRoomConfig? =
        with(responseData(response)?.optJSONObject("configuration")) {
          if (this != null) {
            MessageRoomConfig.Factory.fromJsonOrNull(this)
          } else {
            null
          }
        }
    messageRoomConfig?.let { handleConfiguration(it) }

    this.messageRoomConfig = messageRoomConfig
  }

  /**
   * Same parsing for the screen data's "configuration" at setup. Input state is applied only when
   * parsing succeeds.
   */
  private fun obtainConfiguration() {
    val configuration = deserializeDataObject<JSONObject>(Misc.screenDataObject(screenData, "configuration"))
    val messageRoomConfig =
      if (configuration != null) with(MessageRoomConfig.Factory.fromJsonOrNull(configuration)) {
        this?.let { handleConfiguration(it) }
        this
      } else null

    this.messageRoomConfig = messageRoomConfig
  }

  private fun onFileChoosingError(
    error: PhotoHandler.OnError.FileChoosingError
  ) {
    // Only an unsupported file type shows an error; other choosing errors are silent.
    when (error) {
      PhotoHandler.OnError.FileChoosingError.UNSUPPORTED_FILE_TYPE -> {
        mainAct?.showError(StringUtils.localized("Unsupported file type"))
      }

      else -> {
        // Do nothing
      }
    }
  }

  /**
   * Hides the keyboard by default. onLoadMore passes false, so scroll-triggered page loads leave
   * the keyboard open.
   */
  fun handleAction(action: Action?, shouldHideKeyboard: Boolean = true) {
    if (shouldHideKeyboard) {
      Misc.hideSoftKeyboard(activity)
    }
    super.handleAction(action, null)
  }

  override fun actionSuccessCompletion(
    response: URLResponse?
  ) {
    super.actionSuccessCompletion(response)

    // A response without JSON stops here, after super has run.
    val responseJSON = response?.responseJSON ?: return
    Logger.TDLogV(this, "Action success ")
    clearUrlRequest()
    // A pending pagination request is answered only by a response carrying a "messages" array.
    // Otherwise the response is treated as a single message, nested under "message" or at the top
    // level, and inserted only when its type is messageRoomBubble.
    if (isPaginationRequested && responseJSON.optJSONArray(MESSAGES_KEY) != null) {
      handlePaginationResponse(responseJSON)
    } else {
      val messageJson = responseJSON.optJSONObject("message") ?: responseJSON
      val messageType = messageJson.optString("type")
      if (messageType == "messageRoomBubble") {
        val field = ScreenParser.parseField(messageJson, null, false, null, null)
        insertUniqueMessages(listOf(field))
        field.fieldData?.let { updateMessagesState(it) }
      }
      handleConfiguration(responseJSON)
      handleAutoResponseDisclaimer(responseJSON)
    }
  }

  /**
   * Tells the pagination helper the load failed and clears the flag so onLoadMore can try again.
   */
  override fun actionFailureCompletion(error: Error?) {
    super.actionFailureCompletion(error)
    if (isPaginationRequested) {
      paginationHelper?.onLoadError()
      isPaginationRequested = false
    }
  }

  /**
   * An empty or missing disclaimer in the response data leaves the current one.
   */
  private fun handleAutoResponseDisclaimer(response: JSONObject) {
    responseData(response)?.let {
      val newDisclaimerMessage = it.optString(AUTO_RESPONSE_DISCLAIMER_KEY)
      if (!newDisclaimerMessage.isNullOrEmpty()) {
        updateAutoResponseDisclaimer(newDisclaimerMessage)
      }
    }

  }

  /**
   * Parses the page with screenData, then records the container height and scroll offset before
   * insertion. After the next layout it scrolls down by the added height, so the message on screen
   * stays put. Example: height 2000 and scrollY 0, grown to 2600, scrolls to 600.
   */
  private fun handlePaginationResponse(response: JSONObject) {
    paginationHelper?.onLoadSuccess(response.optJSONObject("pagination"))
    val messages = response.getJSONArray(MESSAGES_KEY)
    val fields = mutableListOf<Field>()

    for (index in 0 until messages.length()) {
      val messageJson = messages.getJSONObject(index)
      fields.add(ScreenParser.parseField(messageJson, null, false, screenData, null))
    }

    val currentHeight = screenItemsContainer.height
    val scrollY = rootScrollView.scrollY
    insertUniqueMessages(fields, true)

    screenItemsContainer.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
      override fun onLayoutChange(
        view: View, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
      ) {
        view.removeOnLayoutChangeListener(this)
        val addedHeight = view.height - currentHeight
        rootScrollView.scrollTo(0, addedHeight + scrollY)
      }
    })

    isPaginationRequested = false
  }

  private fun responseData(response: JSONObject): JSONObject? {
    return response.optJSONObject("data")
  }

  /**
   * Removes every footer view except the chat prompt, then adds views for the new footer fields
   * that lack TDFieldOptionIgnore.
   */
  private fun updateFooterFields(fields: List<Field>) {
    footerItemsContainer.iterator().apply {
      while (hasNext()) {
        if (next() !is ChatPrompt) {
          remove()
        }
      }
    }

    fields.filterNot { it.params?.contains("TDFieldOptionIgnore") == true }
      .forEach { createViewForField(footerItemsContainer, null, it) }
  }

  /**
   * Only the first text bubble with that id changes. Disabling goes through the open
   * disableActions hook.
   */
  private fun setEnableActionById(messageId: Int, isEnable: Boolean) {
    messages.filterIsInstance<MessagingBubbleText>()
      .find { it.chatMessage.messageId == messageId }?.apply {
        if (isEnable) {
          this.enableActions()
        } else {
          this@MessageRoomViewController.disableActions(this)
        }
      }
  }

  /**
   * Among bubbles marked LastActiveLink, the reversed list puts the newest first at index 0. It
   * keeps its buttons and all older ones are disabled. Example: three such bubbles leave only the
   * last one active.
   */
  private fun disableAllActionsExceptLast() {
    messages.filterIsInstance<MessagingBubbleText>()
      .filter {
        it.viewField?.params?.contains("TDFieldOptionMessagingLastActiveLink") == true
      }
      .asReversed().forEachIndexed { index, messagingBubbleText ->
        if (index > 0) {
          messagingBubbleText.disableActions()
        }
      }
  }

  /**
   * Open hook that appends a bold "TODAY" delimiter, unless the field registered as
   * "dateDelimiter" already has that title.
   */
  protected open fun createTodayDelimiterField() {
    val todayTitle = ApiInstance.activityHelper.getLocalizedString("TODAY")
    if (isTodayDelimiterExist(todayTitle)) return

    val dateDelimiterField = Field().apply {
      title = todayTitle
      type = "dateDelimiter"
      name = "dateDelimiter"
      params.add("TDFieldOptionBold")
    }
    createViewForField(
      screenItemsContainer, -1, dateDelimiterField
    )
  }

  private fun isTodayDelimiterExist(todayTitle: String): Boolean {
    val dateDelimiter = this.fields["dateDelimiter"]
    return dateDelimiter is FieldValueHandler && dateDelimiter.field.title == todayTitle
  }

  /**
   * When the screen has a field marked for deletion on close, back removes those views instead of
   * navigating.
   */
  override fun onBackButtonPressed(onConfirm: Runnable?) {
    if (screenData.containsOnCloseDeleteField()) {
      cleanUpAttachmentDialog()
    } else super.onBackButtonPressed(onConfirm)
  }

  /**
   * Same rule: with such a field present, cleanup runs and navigation is refused.
   */
  override fun backNavigationAllowed(): Boolean {
    if (screenData.containsOnCloseDeleteField()) {
      cleanUpAttachmentDialog()
      return false
    }
    return true
  }

  /**
   * In the follow-up flow, back returns to the message list and reports it as handled.
   */
  override fun onBackPressedModalHandle(): Boolean {
    return if (isFollowUpFlow) {
      backToMessageListAction()
      true
    } else {
      super.onBackPressedModalHandle()
    }
  }

  /**
   * Every MessageCenterListViewController left on the stack switches to its inbox tab.
   */
  private fun selectInboxTab(controllers: Stack<BaseViewController>) {
    for (controller in controllers) {
      if (controller is MessageCenterListViewController) {
        controller.selectVPCInboxTab()
      }
    }
  }

  /**
   * Sets the active (via: MessageCenterListViewController) tab of VPCF back
   * and pops the controller.
   */
  private fun backToMessageListAction() {
    // Works on the parent navigation controller: it hides the modal, pops and then selects the
    // inbox tab on the remaining controllers.
    val navControllerFromParent = navigationController.parentNavController
    navControllerFromParent.hideModalScreen()
    navControllerFromParent.popScreen(true, true, null)
    navControllerFromParent.controllers.let { selectInboxTab(it) }
  }

  /**
   * Deletes the views marked for removal and restores the accessibility mode of the root view and
   * the progress bar.
   */
  protected fun cleanUpAttachmentDialog() {
    screenData.deleteOnBackPressedViews()
    AccessibilityUtils.restoreAccessibilityMode(rootView)
    AccessibilityUtils.restoreAccessibilityMode(navigationController.progressBar)
  }

  /**
   * At most one disclaimer exists at a time; it is appended at the end of the container. Its
   * avatar comes from the "SystemUser" participant.
   */
  private fun createAutoResponseMessage() {
    if (autoResponseField == null) {
      val autoResponseMessage = generateAutoResponseField()
      createViewForField(
        screenItemsContainer, -1, autoResponseMessage
      )
      autoResponseField = autoResponseMessage
      val view = autoResponseMessage.view
      if (view is MessagingBubble) {
        view.setAvatarImage(getSystemUserParticipant(view))
      }
    }
  }

  private fun getSystemUserParticipant(bubble: MessagingBubble): ChatParticipant? =
    participants.find {
      it.type == "SystemUser" && bubble.viewField.params.contains(
        "TDFieldOptionMessagingAutoResponse"
      )
    }

  private val systemUserParticipant: ChatParticipant?
    get() = participants.find { it.type == "SystemUser" }

  /**
   * Builds the disclaimer with the current bubble type and the "systemMessage" palette. Field data
   * is created when missing. The participant is the system user or, failing that, the default
   * auto-response participant.
   */
  private fun generateAutoResponseField(): Field {
    return Field().apply {
      name = AUTO_RESPONSE_FIELD_NAME
      title = autoResponseText
      text = autoResponseText
      type = bubbleFieldType
      params.add("TDFieldOptionMessagingAutoResponse")
      var fieldData = this.fieldData

      if (fieldData == null) {
        fieldData = JSONObject()
        data["field_data"] = fieldData
      }

      fieldData.put("paletteId", "systemMessage")
      data["participant"] = systemUserParticipant
          ?: ChatParticipant.AUTO_RESPONSE_PARTICIPANT
    }
  }

  /**
   * An empty container gets a separator-height header label at index 0.
   */
  private fun addTechnicalField() {
    if (screenItemsContainer.childCount == 0) {
      val headerLabel = HeaderLabel(activity)
      headerLabel.layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        mainAct.resources.getDimensionPixelSize(R.dimen.gardafen_general_separator)
      )
      screenItemsContainer.addView(headerLabel, 0)
    }
  }

  /**
   * PubNub is set up only when settings exist, but subscription is attempted either way.
   */
  private fun configurePubNub() {
    PubNubHelper.obtainPubNubSettings(screenData)?.let { PubNubHelper.init(it) }
    subscribePubNubListener()
  }

  /**
   * The helper exists only when screen data has a "pagination" object. Otherwise every
   * paginationHelper call through ?. does nothing.
   */
  private fun configurePagination() {
    val paginationJSON = Misc.screenDataObject(screenData, "pagination")
    if (paginationJSON is JSONObject) {
      paginationHelper = MessageRoomPaginationHelper(rootScrollView, this, screenItemsContainer, mainAct).apply {
        this.paginationJSON = paginationJSON
      }
    }
  }

  /**
   * Subscribes only once, and only when screen data supplies the "websocket_refresh_action"
   * decryption action.
   */
  protected open fun subscribePubNubListener() {
    if (pubNubListener != null) return

    val decryptAction = PubNubHelper.obtainDecryptionAction(screenData, "websocket_refresh_action") ?: return

    val pubNubListener = createPubNubListener(decryptAction)
    PubNubHelper.addListener(pubNubListener)
    this.pubNubListener = pubNubListener
  }

  /**
   * The decrypt manager shares this controller's urlRequest. On error, the request is reset before
   * the failure is reported.
   */
  private fun createPubNubListener(decryptAction: Action): DecryptedPubNubListener =
    DecryptedPubNubListener(
      MessageDecryptManager(decryptAction, urlRequest, { error ->
        clearUrlRequest()
        actionFailureCompletion(error as Error?)
      })
    )

  /**
   * Open hook: lists every participant id and, when a message exists, the newest message id.
   */
  protected open fun getMessagingRefreshUrlParams(): Map<String, Any?> {
    val participantsIds = participants.map { it.id }
    val params = mutableMapOf<String, Any?>(PARTICIPANTS_IDS_KEY to participantsIds)
    messages.lastOrNull()?.chatMessage?.messageId?.let { params[LAST_MESSAGE_ID_KEY] = it }

    return params
  }

  protected fun unsubscribePubNubListener() {
    pubNubListener?.let { PubNubHelper.removeListener(it) }
  }

  /**
   * Public entry point; it does nothing when no fetch action is configured.
   */
  fun handleFetchAction(responseJSON: JSONObject? = null) {
    val action = prepareFetchAction(responseJSON)
    if (action != null) {
      handleAction(action)
    }
  }

  /**
   * Shows the prompt, hides the "ask_question" field and keeps the category for the next submitted
   * message.
   */
  fun onCustomerServiceCategorySelected(categoryName: String) {
    selectedCustomerServiceCategory = categoryName
    chatPrompt.visibility = View.VISIBLE
    fields[ASK_QUESTION_FIELD_NAME]?.visibility = View.GONE
  }

  protected fun TDPalette.color(
    values: PaletteValues
  ): Int = color(activity, values)

  override fun createFooterColorManager(palette: TDPalette): ColorManager {
    val colorSet = ColorSet.create(activity, palette = palette)
    return MessageRoomFooterColorManager(colorSet, activity)
  }

  override fun createScreenColorManager(palette: TDPalette): ColorManager {
    val colorSet = ColorSet.create(activity, palette = palette)
    return MessageRoomScreenColorManager(colorSet, activity, tintColor)
  }

  override fun createHeaderColorManager(palette: TDPalette): ColorManager {
    val colorSet = ColorSet.create(activity, palette = palette)
    return MessageRoomHeaderColorManager(colorSet, activity, tintColor)
  }

  /**
   * Always reports back as handled.
   */
  override fun onBackPressedHandle(): Boolean {
    return true
  }

  /**
   * Re-applies content styling, the header layout, the subtitle font and the button sizes after a
   * configuration change.
   */
  override fun onConfigurationChanged() {
    super.onConfigurationChanged()
    configureScreenContent()
    navigationController.progressBar.layoutParams =
      RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
      )
    navigationController.progressBarShade.visibility = View.GONE
    if (subTitleTV != null) {
      TDFont.setFont(subTitleTV!!, TDFonts.regularFont())
    }
    configureNavigationButtons()
  }

  /**
   * Sizes the back and close buttons to 21 dp, offsets them from the top and tints them with the
   * header ARROW color. Both buttons need margin layout params.
   */
  private fun configureNavigationButtons() {
    val buttonSize = NumberUtils.dpToPx(21)
    val marginTop =
      ApiInstance.getContext().resources.getDimensionPixelSize(R.dimen.gardafen_message_room_header_offset)
    val arrowColor = headerColorManager.getColorByName(PaletteValues.ARROW)
    navigationController.backButton.apply {
      setImageResource(R.drawable.ic_arrow_back)
      setColorFilter(arrowColor)
      (layoutParams as ViewGroup.MarginLayoutParams).apply {
        width = buttonSize
        height = buttonSize
        topMargin = marginTop
      }
    }
    navigationController.closeButton.apply {
      setColorFilter(arrowColor)
      (layoutParams as ViewGroup.MarginLayoutParams).apply {
        width = buttonSize
        height = buttonSize
        topMargin = marginTop
      }
    }
  }

  override fun onActivityDestroyed() {
    super.onActivityDestroyed()
    unsubscribePubNubListener()
  }

  protected open fun insertMessage(message: Field, position: Int) {
    // A participant found in the field data is added when its id is new. It must be added before
    // augmentFieldWithParticipant so the field can find it.
    deserializeDataObject<JSONObject>(Misc.fieldDataObject(message, "participant"))
      ?.let { ChatParticipant.fromJsonOrNull(it) }
      ?.let { participant ->
        val participantAlreadyExist =
          participants.any { existingParticipant -> participant.id == existingParticipant.id }
        if (!participantAlreadyExist) {
          participants.add(participant)
        }
      }
    augmentFieldWithParticipant(message)
    // The view is created first, because the bubble comes from message.view only after this call.
    createViewForField(
      screenItemsContainer, position, message
    )
    (message.view as? MessagingBubble)?.apply {
      configureMessageParticipant(this)
      configureMessagingBubble(this, position)
    }
    // A message can also rename the room through its title and subtitle.
    updateToolbar(message.fieldData)
  }


  /**
   * Only pagination objects in the response data that carry "record_id" are merged into the
   * helper.
   */
  private fun handlePaginationData(data: JSONObject) {
    data.let(this::responseData)
      ?.optJSONObject("pagination")
      ?.takeIf { it.has("record_id") }
      ?.let { paginationHelper?.mergeAdditionalPaginationData(it) }
  }

  /**
   * Recomputed on each read because the footer height changes as footer fields are replaced.
   */
  private val scrollButtonBottomMargin: Int
    get() = mainAct.pixDimen(R.dimen.gardafen_general_horizontal_margin) + footerItemsContainer.height

  /**
   * Hiding moves the button down by its height plus margin and fades it out; showing brings it
   * back to 0 and full opacity, after a 100 ms delay. It is focusable only while shown.
   */
  private fun animateScrollDown(hide: Boolean) {
    val animTime = mainAct.resources.getInteger(android.R.integer.config_shortAnimTime)
    val button = scrollDownButton ?: return
    val translation = if (hide) (button.height + scrollButtonBottomMargin).toFloat() else 0f
    button.animate()
      .translationY(translation)
      .alpha(if (hide) 0f else 1f)
      .setDuration(animTime.toLong())
      .setStartDelay(100)
      .withEndAction { button.isFocusable = !hide }
  }

  /**
   * Ignores calls while a page is pending. The "fetch_pagination_action" is parsed, the helper's
   * pagination data is merged into it, and it is dispatched without hiding the keyboard. The flag
   * is set after dispatch.
   */
  override fun onLoadMore(paginationData: JSONObject?) {
    if (isPaginationRequested) return
    val actionJSON = Misc.screenDataObject(screenData, "fetch_pagination_action")
    if (actionJSON is JSONObject) {
      val action =
        ScreenParser.parseAction(actionJSON)
      action.data.apply {
        putAll(paginationData)
      }
      handleAction(action, false)
      isPaginationRequested = true
    }
  }

  /**
   * Inner class, so it updates the controller's messages, footer and configuration directly.
   */
  private inner class DecryptedPubNubListener(
    decryptManager: MessageDecryptManager
  ) : BaseDecryptedPubNubListener(decryptManager) {
    /**
     * Messages for another room are dropped after the request reset. Pagination data is merged
     * before messages are inserted.
     */
    override fun onDecryptedMessageReceived(response: JSONObject) {
      clearUrlRequest()

      if (isSameMessageRoom(response).not()) return

      handlePaginationData(response)
      handleMessages(response)
      handleConfiguration(response)
      handleFooterFields(response)
      handleAutoResponseDisclaimer(response)
    }

    private fun handleMessages(
      response: JSONObject
    ) {
      // The response must carry a "messages" array, or getJSONArray throws. Entries that do not
      // parse to a field are skipped.
      val messagesArray = response.getJSONArray(MESSAGES_KEY)
      val messages = mutableListOf<Field>()
      for (index in 0 until messagesArray.length()) {
        val field = ScreenParser.parseField(messagesArray.optJSONObject(index), null, false, screenData, null)
        if (field != null) {
          messages.add(field)
        }
      }
      insertUniqueMessages(messages)
    }

    /**
     * Footer fields are replaced only when the response data contains a "footer_fields" array.
     */
    private fun handleFooterFields(response: JSONObject) {
      responseData(response)?.optJSONArray(FOOTER_FIELDS_KEY)
        ?.let { fieldsArray -> fieldsArray.parseFields(true, screenData) }
        ?.let { fields -> updateFooterFields(fields) }
    }

    override fun onDecryptionError(error: Error) {
      clearUrlRequest()
      actionFailureCompletion(error)
    }

    /**
     * A missing room id (-1 default) never matches, and neither does any id while roomId is null.
     */
    private fun isSameMessageRoom(json: JSONObject): Boolean {
      val liveMessageRoomId = json.optInt(MESSAGE_ROOM_ID_KEY, -1)
      if (liveMessageRoomId == -1) return false

      return roomId == liveMessageRoomId
    }
  }


  companion object {
    const val NAME = "MessageRoomViewController"

    const val MESSAGE_ROOM_ID_KEY = "message_room_id"
    const val CREATE_MESSAGE_PARAMS_KEY = "create_message_params"

    private const val DISABLE_MESSAGE_ID_KEY = "disable_message_id"
    private const val ENABLE_MESSAGE_ID_KEY = "enable_message_id"

    /**
     * isFromMessageRoom compares against this value.
     */
    private const val MESSAGE_ROOM_REDIRECT = 1

    private const val MESSAGE_TYPE_CD_KEY = "message_type_cd"

    private const val TITLE_KEY = "title"
    private const val SUBTITLE_KEY = "subtitle"
    private const val IS_INPUT_HIDDEN_KEY = "is_input_hidden"

    private const val REQUESTED_DATES_KEY = "requested_dates"
    private const val AUTO_RESPONSE_FIELD_NAME = "autoResponseField"
    private const val PHOTO_MODAL_SCREEN_NAME = "MessageRoomPhotoModal"

    private const val FETCH_ACTION_KEY = "fetch_action"
    private const val FOOTER_FIELDS_KEY = "footer_fields"

    private const val CREATE_MESSAGE_MESSAGE_KEY = "body"
    private const val CREATE_MESSAGE_ATTACHMENT_ID_KEY = "attachment_id"

    private const val ASK_QUESTION_FIELD_NAME = "ask_question"

    /**
     * Tint used when screen data gives no String tint_color.
     */
    private const val DEFAULT_TINT_COLOR = 0xFF005C95.toInt()

    /**
     * Participant type that marks the app's own user.
     */
    private const val USER_PARTICIPANT_TYPE = "Member"

    private const val AUTO_RESPONSE_DISCLAIMER_KEY = "auto_response_disclaimer"

    private const val MESSAGES_KEY = "messages"

    private const val SCREEN_PARTICIPANTS_KEY = "participants"
    private const val PARTICIPANTS_IDS_KEY = "participants_ids"
    private const val LAST_MESSAGE_ID_KEY = "last_message_id"

    private const val MESSAGE_ID_KEY = "message_id"

    /**
     * optInt returns 0 for a missing key, so only an explicit value of 1 counts.
     */
    @JvmStatic
    fun isFromMessageRoom(responseJSON: JSONObject): Boolean = (responseJSON.optInt(
      "from_message_room"
    ) == MESSAGE_ROOM_REDIRECT)
  }

  /**
   * Palette colors come first. Missing ones fall back to a black text resource, the room tint for
   * arrows, and then the default manager.
   */
  private class MessageRoomHeaderColorManager(
    colorSet: ColorSet, context: Context, @ColorInt private val tintColor: Int
  ) : DefaultColorManager(colorSet, context) {
    @ColorInt
    override fun getColorByName(colorName: PaletteValues): Int =
      ColorManager.paletteColor(context, colorName, palette) ?: when (colorName) {
        PaletteValues.TEXT -> ContextCompat.getColor(context, R.color.messaging_black)
        PaletteValues.ARROW -> tintColor
        else -> super.getColorByName(colorName)
      }

    override fun getColorStringByName(colorName: PaletteValues): String =
      ColorManager.paletteColorString(colorName, palette) ?: when (colorName) {
        PaletteValues.TEXT -> "black"
        else -> super.getColorStringByName(colorName)
      }
  }

  /**
   * Missing palette colors fall back to the tint for ACTIVE and FAST_SCROLL, gray for DISABLED,
   * white for the background, and then the default manager.
   */
  private class MessageRoomScreenColorManager(
    colorSet: ColorSet, context: Context, @ColorInt private val tintColor: Int
  ) : DefaultColorManager(colorSet, context) {
    @ColorInt
    override fun getColorByName(colorName: PaletteValues): Int =
      ColorManager.paletteColor(context, colorName, palette) ?: when (colorName) {
        PaletteValues.ACTIVE -> tintColor
        PaletteValues.DISABLED -> ContextCompat.getColor(context, R.color.messaging_gray)
        PaletteValues.BACKGROUND -> Color.WHITE
        PaletteValues.FAST_SCROLL -> tintColor
        else -> super.getColorByName(colorName)
      }
  }

  /**
   * Missing palette colors fall back to black input text, gray outline and separator, a
   * transparent background, and then the default manager.
   */
  private class MessageRoomFooterColorManager(
    colorSet: ColorSet, context: Context
  ) : DefaultColorManager(colorSet, context) {
    @ColorInt
    override fun getColorByName(colorName: PaletteValues): Int =
      ColorManager.paletteColor(context, colorName, palette) ?: when (colorName) {
        PaletteValues.TEXT_INPUT -> Color.BLACK
        PaletteValues.TEXT_INPUT_OUTLINE, PaletteValues.SEPARATOR -> ContextCompat.getColor(context, R.color.messaging_gray)
        PaletteValues.BACKGROUND -> Color.TRANSPARENT
        else -> super.getColorByName(colorName)
      }
  }
}
