/*
 * Binds a chat room's messages to a RecyclerView, picking a row layout from each message's numeric
 * type code and filling it with sender, time, body and media. onBindViewHolder first decides
 * whether a row continues the previous sender's run, then hands off to per-type helpers that set
 * the bubble background, avatar, header and click handlers. Taps and long presses go to
 * selectMessageAction, avatar taps open member actions, and media taps call back into
 * MtrxRoomMessagesActivity, which the context is cast to throughout. The adapter keeps its own
 * copy of the list, plus a search query and an encrypted-room flag that change how text is styled.
 */
package com.galvevik.vera.ui.adapters;

import android.content.Context;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.Permission;
import com.galvevik.vera.core.models.mtrx.MtrxMessage;
import com.galvevik.vera.core.models.mtrx.MtrxRoom;
import com.galvevik.vera.core.models.mtrx.MtrxRooms;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.ui.activities.MtrxRoomMessagesActivity;
import com.galvevik.vera.utils.ColorPalette;
import com.galvevik.vera.utils.Date;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.Ui;
import com.galvevik.vera.utils.mtrx.MtrxMediasUtils;
import com.galvevik.vera.utils.mtrx.MtrxPopupMessageAction;
import com.galvevik.vera.utils.mtrx.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Neither setData nor setQuery notifies RecyclerView, so whoever changes the list or the query
 * must also trigger a rebind.
 */
public class MtrxRoomMessagesRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  /**
   * Gap in milliseconds (3 * 60 * 1000 = 180000) at or above which a follow-up message from the
   * same sender shows its name and time header again.
   */
  private static final int LAST_MESSAGE_TIME = 3 * 60 * 1000; // after 3 minutes, we add a date time on the chat view
  /**
   * Private snapshot of the messages, read by position in every callback; getItemViewType and
   * getItemId dereference each entry directly.
   */
  private List<MtrxMessage> roomMessagesList;
  /**
   * Formats reply quote timestamps with the locale's best pattern for a month, day, hour and
   * minute skeleton, so field order follows the device locale.
   */
  private SimpleDateFormat sdfReply = new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMM dd HH:mm"), Locale.getDefault());
  /**
   * Search text to highlight in text rows; null means normal display.
   */
  private String query = null;
  /**
   * Set once in the constructor; when true, hashtags stay plain text with no links.
   */
  private boolean isRoomEncrypted = false;

  /**
   * Copies the given list so later changes to the caller's list do not reach the adapter; a null
   * list is stored as null. The encrypted flag falls back to false when no room matches the id.
   */
  public MtrxRoomMessagesRecyclerViewAdapter(List<MtrxMessage> roomMessagesList, String roomId) {
    this.roomMessagesList = (roomMessagesList != null) ? new ArrayList<>(roomMessagesList) : null;
    final MtrxRoom mtrxRoom = MtrxRooms.getRoom(roomId);
    this.isRoomEncrypted = mtrxRoom != null && mtrxRoom.isEncrytped;
  }

  /**
   * Replaces the snapshot with a copy of the new list; null is ignored and the previous list kept.
   */
  public void setData(List<MtrxMessage> roomMessagesList) {
    if (roomMessagesList != null) this.roomMessagesList = new ArrayList<>(roomMessagesList);
  }

  /**
   * Applies to text and text reply rows on their next bind; null turns highlighting off.
   */
  public void setQuery(String query) {
    this.query = query;
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    // Stays null for any type code not listed below, and that null is what gets returned after
    // logging.
    RecyclerView.ViewHolder viewHolder = null;

    // Text, encrypted and text reply rows share one holder, and video reuses the file holder with
    // its own layout; the casts in onBindViewHolder depend on this mapping.
    switch (viewType) {
      case 10: // text
      case 14: // encrypted
      case 16: // text reply
         viewHolder = new RoomMessagesTextViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.mtrx_item_room_messages, parent, false));
        break;

      case 11: // image
        viewHolder = new RoomMessagesImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.mtrx_item_room_images, parent, false));
        break;

      case 17: // video
        viewHolder = new RoomMessagesFileViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.mtrx_item_room_video, parent, false));
        break;
      case 12: // audio
        viewHolder = new RoomMessagesAudioViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.mtrx_item_room_audio, parent, false));
        break;

      case 13: // system
        viewHolder = new RoomMessagesSystemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.mtrx_item_room_system, parent, false));
        break;

      case 15: // file
        viewHolder = new RoomMessagesFileViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.mtrx_item_room_file, parent, false));
        break;

      case 90000: // date header
        viewHolder = new RoomMessagesHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.mtrx_item_room_header, parent, false));
        break;

      default:
        Logger.d("View type is not supported: " + viewType);
        break;
    }

    return viewHolder;
  }

  @Override
  public int getItemViewType(int position) {
    // The message's type code doubles as the view type, so this switch and the one in
    // onBindViewHolder must cover the same codes.
    return roomMessagesList.get(position).type;
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    final MtrxMessage msg = roomMessagesList.get(position);
    // Compared with each sender id below to tell the user's own messages from others'.
    final String myMtrxUserId = MtrxControl.getInstance().getMyMtrxUserId();
    final Context context = holder.itemView.getContext();

    // A null entry returns before anything is set, so the recycled row keeps whatever it showed
    // before.
    if (msg == null) return;
    // Date
    final String date = Utils.formatTimeEvent(msg.timestamp);

    // Am I the message sender?
    boolean isMain = (msg.senderId != null && msg.senderId.equals(myMtrxUserId));

    // Sould the separator be displayed?
    boolean displayTop = true;
    // The header is hidden only when this row continues a run: a previous entry exists, neither is
    // a date header, and either both share a non-null display name with neither being a system
    // message, or both are system, or both are encrypted. Position 0 and rows right after a date
    // header always show it.
    if (msg.type != 90000) {
      if (position - 1 >= 0) {
        MtrxMessage previousMsg = roomMessagesList.get(position - 1);
        if (previousMsg != null && previousMsg.type != 90000) {
          boolean testIfSystem = msg.type == 13 && previousMsg.type == 13;
          boolean testIfEncrypted = msg.type == 14 && previousMsg.type == 14;
          if ((previousMsg.senderDisplayName != null && msg.senderDisplayName != null && msg.senderDisplayName.equals(previousMsg.senderDisplayName) && msg.type != 13 && previousMsg.type != 13) || testIfSystem || testIfEncrypted) {
            // Within a run the header comes back once the gap reaches LAST_MESSAGE_TIME: messages
            // 120000 ms apart keep it hidden, 180000 ms apart show it.
            displayTop = msg.timestamp - previousMsg.timestamp >= LAST_MESSAGE_TIME;
          }
        }
      }
    }

    switch (msg.type) {
      case 10: // text
      case 16: // text reply
        RoomMessagesTextViewHolder viewHoldertext = (RoomMessagesTextViewHolder) holder;

        // Sets margins, bubble and sending label; own rows are enabled only in states 4 or -1, so
        // their bubble taps are not delivered otherwise.
        setBackgroundLayout(context, isMain, viewHoldertext.layoutBackground, false, msg.state, viewHoldertext.messageSending);
        viewHoldertext.message.setTextColor(Ui.getThemeAttrColor(context, (isMain) ? R.attr.themeMtrxMyselfMessageText : R.attr.themeMtrxMessageText));
        // Hashtag links are built first and the search highlight is layered onto a copy of that
        // text, so a match inside a hashtag keeps its link.
        if (query != null) { // search mode
          viewHoldertext.message.setText(highlightSearchText(context, highlightHashTag(context, formatTextMessage(msg.isNominative, msg.text)), query));
        } else {
          final Spannable spannable = highlightHashTag(context, formatTextMessage(msg.isNominative, msg.text));
          viewHoldertext.message.setText(spannable);
        }
        // LinkMovementMethod is what lets the hashtag ClickableSpans receive taps.
        viewHoldertext.message.setMovementMethod(LinkMovementMethod.getInstance());
        viewHoldertext.layoutBackground.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            selectMessageAction(context, msg);
          }
        });

        viewHoldertext.message.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // only if not any selection occured
            if (viewHoldertext.message.getSelectionStart() == -1 && viewHoldertext.message.getSelectionEnd() == -1) {
              selectMessageAction(context, msg);
            }
          }
        });

        // Own messages use the end-side header; the other header is hidden explicitly because
        // holders are recycled between own and others' rows.
        if (isMain) {
          viewHoldertext.messageDateMyself.setText(date);
          viewHoldertext.messageTopMyself.setVisibility((displayTop) ? View.VISIBLE : View.GONE);
          viewHoldertext.messageTop.setVisibility(View.GONE);
        } else {
          viewHoldertext.messageTopMyself.setVisibility(View.GONE);
          viewHoldertext.messageDate.setText(date);

          final ImageView imageView = viewHoldertext.userAvatar;
          Ui.setMtrxAvatar(context, imageView, msg.urlAvatar, msg.senderDisplayName);
          // Tapping the avatar opens the member action menu for this sender.
          addMtrxPopupMemberActions(context, msg.senderId, imageView);
          final String userDisplayName = (!TextUtils.isEmpty(msg.senderDisplayName)) ? msg.senderDisplayName : context.getResources().getString(R.string.mtrx_room_messages_unknow_user_name);
          viewHoldertext.userName.setText(userDisplayName);
          viewHoldertext.messageTop.setVisibility((displayTop) ? View.VISIBLE : View.GONE);
        }
        // The quote shows only when the message carries a reply and the activity's display mode is
        // not 102; otherwise it is hidden so a recycled row does not keep an old quote.
        if (msg.repliedThread != null && msg.repliedThread.reply != null && ((MtrxRoomMessagesActivity) context).currentDisplay != 102) {
          viewHoldertext.quote_sender_name.setText(msg.repliedThread.reply.displayName);
          viewHoldertext.quote_date_time.setText(sdfReply.format(msg.repliedThread.reply.timestamp));
          viewHoldertext.messageQuote.setText(formatTextMessage(false, msg.repliedThread.reply.content));
          // This drawable must be a StateListDrawable, since setReplyLineColor casts the
          // background to one on the next line.
          viewHoldertext.quoteMessageLayout.setBackground(context.getResources().getDrawable((isMain) ? R.drawable.mtrx_background_message_myself_reply : R.drawable.mtrx_background_message_from_reply, context.getTheme()));

          // The quote line color is keyed to the thread's root event id, so replies in the same
          // thread share a color.
          setReplyLineColor((StateListDrawable) viewHoldertext.quoteMessageLayout.getBackground(), msg.repliedThread.root.eventId);
          viewHoldertext.quoteMessageLayout.setVisibility(View.VISIBLE);
        } else {
          viewHoldertext.quoteMessageLayout.setVisibility(View.GONE);
        }
        break;

      case 11: // image
        RoomMessagesImageViewHolder viewHolderimage = (RoomMessagesImageViewHolder) holder;

        // Passing true keeps the image layout's own background instead of a chat bubble.
        setBackgroundLayout(context, isMain, viewHolderimage.layoutBackground, true, msg.state, viewHolderimage.messageSending);
        // Both headers are first set from ownership; setMessageImageLayout then applies displayTop
        // to the one it is given.
        viewHolderimage.messageTopMyself.setVisibility((isMain) ? View.VISIBLE : View.GONE);
        viewHolderimage.messageTop.setVisibility((isMain) ? View.GONE : View.VISIBLE);
        // The loader starts hidden and is shown again only when the message has an image URL.
        viewHolderimage.dot_loader.setVisibility(View.GONE);
        setMessageImageLayout(context, msg, displayTop, date,
            (isMain) ? viewHolderimage.messageTopMyself : viewHolderimage.messageTop,
            (isMain) ? viewHolderimage.messageDateMyself : viewHolderimage.messageDate,
            (isMain) ? null : viewHolderimage.userAvatar,
            (isMain) ? null : viewHolderimage.userName,
            viewHolderimage.image,
            viewHolderimage.dot_loader);

        break;

      case 17: // video
        RoomMessagesFileViewHolder viewHolderVideo = (RoomMessagesFileViewHolder) holder;

        setBackgroundLayout(context, isMain, viewHolderVideo.layoutBackground, false, msg.state, viewHolderVideo.messageSending);
        viewHolderVideo.messageTopMyself.setVisibility((isMain) ? View.VISIBLE : View.GONE);
        viewHolderVideo.messageTop.setVisibility((isMain) ? View.GONE : View.VISIBLE);

        // Own rows pass null avatar and name views, so the helper skips them.
        setMessageVideoLayout(context, msg, displayTop, date,
            (isMain) ? viewHolderVideo.messageTopMyself : viewHolderVideo.messageTop,
            (isMain) ? viewHolderVideo.messageDateMyself : viewHolderVideo.messageDate,
            (isMain) ? null : viewHolderVideo.userAvatar,
            (isMain) ? null : viewHolderVideo.userName,
            viewHolderVideo.image,
            viewHolderVideo.fileName);
        viewHolderVideo.fileName.setTextColor(Ui.getThemeAttrColor(context, (isMain) ? R.attr.themeMtrxMyselfMessageText : R.attr.themeMtrxMessageText));
        break;

      case 15: // file
        RoomMessagesFileViewHolder viewHolderFile = (RoomMessagesFileViewHolder) holder;

        setBackgroundLayout(context, isMain, viewHolderFile.layoutBackground, false, msg.state, viewHolderFile.messageSending);
        viewHolderFile.messageTopMyself.setVisibility((isMain) ? View.VISIBLE : View.GONE);
        viewHolderFile.messageTop.setVisibility((isMain) ? View.GONE : View.VISIBLE);

        setMessageFileLayout(context, msg, displayTop, date,
            (isMain) ? viewHolderFile.messageTopMyself : viewHolderFile.messageTop,
            (isMain) ? viewHolderFile.messageDateMyself : viewHolderFile.messageDate,
            (isMain) ? null : viewHolderFile.userAvatar,
            (isMain) ? null : viewHolderFile.userName,
            viewHolderFile.image,
            viewHolderFile.fileName);
        viewHolderFile.fileName.setTextColor(Ui.getThemeAttrColor(context, (isMain) ? R.attr.themeMtrxMyselfMessageText : R.attr.themeMtrxMessageText));
        break;
      // Audio rows reset their player on every bind and attach listeners only for audio MIME
      // types.
      case 12: // audio
        final RoomMessagesAudioViewHolder viewHolderAudio = (RoomMessagesAudioViewHolder) holder;
        setBackgroundLayout(context, isMain, viewHolderAudio.layoutBackground, false, msg.state, viewHolderAudio.messageSending);
        viewHolderAudio.messageTopMyself.setVisibility((isMain) ? View.VISIBLE : View.GONE);
        viewHolderAudio.messageTop.setVisibility((isMain) ? View.GONE : View.VISIBLE);

        if (isMain) {
          viewHolderAudio.messageDateMyself.setText(date);
        } else {
          // Here the avatar tap is wired only when a display name is present, whereas text rows
          // wire it whenever the sender id is set.
          if (!TextUtils.isEmpty(msg.senderDisplayName)) {
            addMtrxPopupMemberActions(context, msg.senderId, viewHolderAudio.userAvatar);
          }
          final ImageView imageView = viewHolderAudio.userAvatar;
          Ui.setMtrxAvatar(context, imageView, msg.urlAvatar, msg.senderDisplayName);
          final String userDisplayName = (!TextUtils.isEmpty(msg.senderDisplayName)) ? msg.senderDisplayName : context.getResources().getString(R.string.mtrx_room_messages_unknow_user_name);
          viewHolderAudio.userName.setText(userDisplayName);

          viewHolderAudio.messageDate.setText(date);
          viewHolderAudio.messageTop.setVisibility((displayTop) ? View.VISIBLE : View.GONE);
        }

        final MtrxMessage.AudioDetail audioDetail = msg.audioDetail;
        // Initialize the slide bar
        viewHolderAudio.playButton.setChecked(false);
        // Playback controls start stopped, disabled and hidden on each bind, so a recycled row
        // never shows another message's playback state.
        viewHolderAudio.seekBar.setEnabled(false);
        viewHolderAudio.playerlBar.setVisibility(View.INVISIBLE);

        // Messages whose MIME type does not begin with audio/ get no file name and no new
        // listeners.
        if (audioDetail != null && audioDetail.mimeType.startsWith("audio/")) {
          String fileName = audioDetail.fileName;
          viewHolderAudio.fileName.setText(fileName);
          viewHolderAudio.fileName.setTextColor(Ui.getThemeAttrColor(context, (isMain) ? R.attr.themeMtrxMyselfMessageText : R.attr.themeMtrxMessageText));

          viewHolderAudio.fileName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              selectMessageAction(context, msg);
            }
          });
          // Listener of the seekbar on drag
          viewHolderAudio.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              // Only user drags seek the player; progress set from code reports fromUser false and
              // is ignored, so it does not loop back into seekTo.
              if (((MtrxRoomMessagesActivity) context).getMediaPlayer() != null && fromUser) {
                ((MtrxRoomMessagesActivity) context).getMediaPlayer().seekTo(progress);

              }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
          });
          // Listener of the play button in order to play the audio file
          viewHolderAudio.playButton.setOnClickListener(new View.OnClickListener() {
            // CheckBox toggles its checked state before this runs: checked with nothing playing
            // starts playback, checked while something plays stops it and starts this one, and
            // unchecked stops playback.
            @Override
            public void onClick(View v) {
              // Play the music and keep the checkBox checked
              if (viewHolderAudio.playButton.isChecked() && !((MtrxRoomMessagesActivity) context).getMediaPlayer().isPlaying()) {
                ((MtrxRoomMessagesActivity) context).playMedia(msg, msg.timestamp);
              }
              // Click on another audio file
              else if (viewHolderAudio.playButton.isChecked() && ((MtrxRoomMessagesActivity) context).getMediaPlayer().isPlaying()) {
                ((MtrxRoomMessagesActivity) context).stopMedia();
                ((MtrxRoomMessagesActivity) context).playMedia(msg, msg.timestamp);
              } else {
                ((MtrxRoomMessagesActivity) context).stopMedia();
              }
            }
          });
        }
        break;

      case 90000: // date header
        ((RoomMessagesHeaderViewHolder) holder).dateTime.setText(Utils.formatEventDate(msg.timestamp));
        break;

      case 13: // system
        RoomMessagesSystemViewHolder viewHolderSystem = (RoomMessagesSystemViewHolder) holder;

        // System rows set their date and header before the member detail check, so these are
        // applied even when the detail is missing.
        viewHolderSystem.messageDate.setText(date);
        viewHolderSystem.messageTop.setVisibility(((displayTop)) ? View.VISIBLE : View.GONE);
        viewHolderSystem.message.setVisibility(View.VISIBLE);

        final MtrxMessage.SystemDetail systemDetail = msg.systemDetail;

        // Without member details the row returns here, leaving its message text from any earlier
        // binding.
        if (systemDetail == null) return;
        String action = "";

        // Member event codes 0 to 4 each pick a string resource; any other code leaves the action
        // empty, so the line becomes the name followed by a space.
        switch (systemDetail.memberEvent) {
          case 4:
            action = context.getResources().getString(R.string.mtrx_system_member_na);
            break;

          case 0:
            action = context.getResources().getString(R.string.mtrx_system_member_invite);
            break;

          case 1:
            action = context.getResources().getString(R.string.mtrx_system_member_join_room);
            break;

          case 2:
            action = context.getResources().getString(R.string.mtrx_system_member_leave_room);
            break;

          case 3:
            action = context.getResources().getString(R.string.mtrx_system_member_ban_room);
            break;

          default:
            break;
        }

        final String userDisplayName = (!TextUtils.isEmpty(msg.senderDisplayName)) ? msg.senderDisplayName : context.getResources().getString(R.string.mtrx_room_messages_unknow_user_name);
        final String systemMessage = userDisplayName + " " + action;

        // The name slot shows the fixed system label, while the member's own name goes into the
        // message line.
        viewHolderSystem.userName.setText(R.string.mtrx_room_messages_user_system);
        viewHolderSystem.message.setText(systemMessage);
        break;

      case 14: // encrypted
        // Encrypted rows reuse the text holder but show a blank avatar, a fixed name and an HTML
        // notice instead of the body; no background, click handler or own-message header is set
        // here.
        final RoomMessagesTextViewHolder viewHoldertexte = (RoomMessagesTextViewHolder) holder;

        Ui.setMtrxAvatar(context, viewHoldertexte.userAvatar, null, null);
        viewHoldertexte.userName.setText(context.getResources().getString(R.string.mtrx_room_messages_encrypted_user_name));

        viewHoldertexte.messageDate.setText(date);
        viewHoldertexte.messageTop.setVisibility((displayTop) ? View.VISIBLE : View.GONE);
        viewHoldertexte.message.setText(Html.fromHtml(context.getResources().getString(R.string.mtrx_room_messages_encrypted_message)));
        break;

      default:
        break;
    }
  }

  @Override
  public int getItemCount() {
    return roomMessagesList.size();
  }

  @Override
  public long getItemId(int position) {
    // The timestamp serves as the item id, so two messages with the same timestamp share an id.
    return roomMessagesList.get(position).timestamp;
  }

  /**
   * Linear scan for the first message with this timestamp; returns 0 when none matches, the same
   * value as a match at the top.
   */
  public int getItemPosition(long timestampId) {
    for (int i = 0; i < roomMessagesList.size(); i++) {
      MtrxMessage msg = roomMessagesList.get(i);
      if (msg.timestamp == timestampId) {
        return i;
      }
    }
    return 0;
  }

  /**
   * Same scan keyed on the transaction id, also falling back to 0 when nothing matches.
   */
  public int getItemPositionFromTransactionID(long transactionID) {
    for (int i = 0; i < roomMessagesList.size(); i++) {
      MtrxMessage msg = roomMessagesList.get(i);
      if (msg.transactionID == transactionID) {
        return i;
      }
    }
    return 0;
  }

  /**
   * Holder for date header rows.
   */
  private class RoomMessagesHeaderViewHolder extends RecyclerView.ViewHolder {
    LinearLayout headerDateTimeMessageSeparator;
    TextView dateTime;

    RoomMessagesHeaderViewHolder(View itemView) {
      super(itemView);
      this.dateTime = itemView.findViewById(R.id.header_date_time);
      this.headerDateTimeMessageSeparator = itemView.findViewById(R.id.header_date_time_message_separator);
    }
  }

  /**
   * Views shared by every message row; own and others' headers are separate groups whose
   * visibility each bind sets.
   */
  private class RoomMessagesViewHolder extends RecyclerView.ViewHolder {
    ImageView userAvatar;
    LinearLayout message_line, messageTop, messageTopMyself, layoutBackground;
    TextView userName, messageDate, messageDateMyself, messageSending;

    RoomMessagesViewHolder(View itemView) {
      super(itemView);
      this.message_line = itemView.findViewById(R.id.message_line);
      this.layoutBackground = itemView.findViewById(R.id.layout_background);
      this.messageTop = itemView.findViewById(R.id.message_top);
      this.messageTopMyself = itemView.findViewById(R.id.message_top_myself);
      this.messageDateMyself = itemView.findViewById(R.id.message_date_myself);
      this.userAvatar = itemView.findViewById(R.id.user_avatar);
      this.userName = itemView.findViewById(R.id.user_name);
      this.messageDate = itemView.findViewById(R.id.message_date);
      // findViewById yields null when a layout lacks this view, which is why setBackgroundLayout
      // checks messageSending before using it.
      this.messageSending = itemView.findViewById(R.id.sending);

    }

  }

  // Text, text reply and encrypted messages
  private class RoomMessagesTextViewHolder extends RoomMessagesViewHolder {
    /**
     * Quote views are used only for text and text reply rows that carry a reply.
     */
    TextView message, messageQuote, quote_sender_name, quote_date_time;
    LinearLayout quoteMessageLayout;

    RoomMessagesTextViewHolder(View itemView) {
      super(itemView);
      this.message = itemView.findViewById(R.id.user_message);
      this.quoteMessageLayout = itemView.findViewById(R.id.quote_layout);
      this.messageQuote = itemView.findViewById(R.id.quote_message);
      this.quote_sender_name = itemView.findViewById(R.id.quote_sender_name);
      this.quote_date_time = itemView.findViewById(R.id.quote_date_time);
    }
  }

  // System messages
  private class RoomMessagesSystemViewHolder extends RoomMessagesViewHolder {
    TextView message;

    RoomMessagesSystemViewHolder(View itemView) {
      super(itemView);
      this.message = itemView.findViewById(R.id.user_message);
    }
  }

  // File and video messages
  private class RoomMessagesFileViewHolder extends RoomMessagesViewHolder {
    ImageView image;
    TextView fileName;

    RoomMessagesFileViewHolder(View itemView) {
      super(itemView);
      this.image = itemView.findViewById(R.id.message_file);
      this.fileName = itemView.findViewById(R.id.file_name);
    }
  }

  /**
   * Public, unlike the other holders, together with its player views and timer methods, so they
   * can be reached from outside the adapter.
   */
  public class RoomMessagesAudioViewHolder extends RoomMessagesViewHolder {
    TextView fileName;
    public TextView currentTime, maxDuration;
    public LinearLayout playerlBar;
    public SeekBar seekBar;
    public CheckBox playButton;

    RoomMessagesAudioViewHolder(View itemView) {
      super(itemView);
      this.playerlBar = itemView.findViewById(R.id.player_bar);
      this.fileName = itemView.findViewById(R.id.file_name);
      this.currentTime = itemView.findViewById(R.id.currentTime);
      this.seekBar = itemView.findViewById(R.id.seek_bar);
      this.maxDuration = itemView.findViewById(R.id.maxDuration);
      this.playButton = itemView.findViewById(R.id.play_button);
    }

    /**
     * Shows the player bar and scales the seek bar to the duration in milliseconds, matching
     * MediaPlayer.seekTo in the seek listener. For 65000 the formatter gets 65 seconds; anything
     * under 1000 keeps 0:00.
     */
    public void initTimeToolBar(int duration) {
      playerlBar.setVisibility(View.VISIBLE);
      seekBar.setProgress(0);
      seekBar.setEnabled(true);
      seekBar.setMax(duration);
      currentTime.setText(R.string.mtrx_room_messages_player_timer_default_value);
      String durationFormatted = "0:00";
      if (duration >= 1000) {         // at least 1 second
        durationFormatted = Date.getDurationOnlyNumbers(duration / 1000);
      }
      maxDuration.setText(durationFormatted);
    }

    /**
     * Returns the row to the stopped state that onBindViewHolder sets, also unchecking the play
     * button.
     */
    public void resetTimeToolBar() {
      playerlBar.setVisibility(View.INVISIBLE);
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      currentTime.setText(R.string.mtrx_room_messages_player_timer_default_value);
      maxDuration.setText(R.string.mtrx_room_messages_player_timer_default_value);
      playButton.setChecked(false);
    }
  }

  // Image messages
  private class RoomMessagesImageViewHolder extends RoomMessagesViewHolder {
    ImageView image;
    RelativeLayout dot_loader;

    RoomMessagesImageViewHolder(View itemView) {
      super(itemView);
      this.image = itemView.findViewById(R.id.message_image);
      this.dot_loader = itemView.findViewById(R.id.dot_loader);
    }
  }


  // States 3, 0 and 2 (not sent, not sent yet, sending) have no action
  private void selectMessageAction(Context context, MtrxMessage msg) {
    if (msg.state != 3 && msg.state != 0 && msg.state != 2) {
      // Display modes 102 and 101 open the room at this message's event; every other mode shows
      // the message action popup.
      final int currentDisplay = ((MtrxRoomMessagesActivity) context).currentDisplay;

      if (currentDisplay == 102 || currentDisplay == 101) {
        // Option Navigate to
        NavigateTo.roomMessagesActivityEventId(context, ((MtrxRoomMessagesActivity) context).roomId, msg.id);
      } else {
        // Option Text Action
        MtrxPopupMessageAction.show((MtrxRoomMessagesActivity) context, msg, ((MtrxRoomMessagesActivity) context).roomId);
      }
    }
  }

  // Text messages: renders the HTML body, keeping line breaks
  private Spanned formatTextMessage(boolean isNominativeNotification, String messageText) {
    // A null body yields empty text rather than failing.
    if (messageText == null) return new SpannedString("");

    // Newlines become br tags because HTML parsing would otherwise fold them into spaces.
    messageText = messageText.replace("\n", "<br>");

    // The flagged fromHtml overload exists from API 24; older versions use the single-argument
    // form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      return Html.fromHtml(messageText, Html.FROM_HTML_MODE_LEGACY);
    }
    return Html.fromHtml(messageText);
  }

  // Image messages
  private void setMessageImageLayout(Context context, final MtrxMessage msg, boolean displayTop, String date, LinearLayout messageTop, TextView messageDate, ImageView userAvatar, TextView userName, ImageView image, RelativeLayout dot_loader) {
    // Own messages pass null avatar and name views, so these steps are skipped.
    if (userAvatar != null) {
      addMtrxPopupMemberActions(context, msg.senderId, userAvatar);
      Ui.setMtrxAvatar(context, userAvatar, msg.urlAvatar, msg.senderDisplayName);
    }
    if (userName != null) {
      final String userDisplayName = (!TextUtils.isEmpty(msg.senderDisplayName)) ? msg.senderDisplayName : context.getResources().getString(R.string.mtrx_room_messages_unknow_user_name);
      userName.setText(userDisplayName);
    }
    messageDate.setText(date);
    messageTop.setVisibility((displayTop) ? View.VISIBLE : View.GONE);

    if (msg.imageDetail != null && msg.imageDetail.originalurl != null) {
      // Cancels any Glide load still aimed at this recycled view and blanks it before the new load
      // starts.
      Glide.with(context).clear(image);
      image.setImageResource(R.color.transparent);
      image.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));

      // Made visible here before the load; loadImage receives the loader along with the image
      // view.
      dot_loader.setVisibility(View.VISIBLE);
      MtrxMediasUtils.loadImage(context, msg, image, dot_loader);

      // Long press asks for storage permission when missing but opens the message action at once;
      // returning true keeps a normal click from following.
      final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          if (!Permission.checkStoragePermission(context)) {
            Permission.requestStoragePermissions((MtrxRoomMessagesActivity) context);
          }
          selectMessageAction(context, msg);
          return true;
        }
      };
      image.setOnLongClickListener(onLongClickListener);
      View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Bundle bundle = new Bundle();
          // The whole message goes to the image viewer, serialized under the msg key.
          bundle.putSerializable("msg", msg);
          NavigateTo.imageViewerActivity(context, bundle);
        }
      };
      image.setOnClickListener(listener);
    } else {
      Glide.with(context).clear(image);

      // Without an image URL the view becomes a fixed 180 by 180 dp placeholder and its listeners
      // are cleared, so taps on a recycled row do nothing.
      float pixel = Ui.dpToPx(context, 180);
      float pixel2 = Ui.dpToPx(context, 180);
      image.getLayoutParams().width = Math.round(pixel);
      image.getLayoutParams().height = Math.round(pixel2);
      image.requestLayout();

      image.setImageResource(R.drawable.ic_image);
      image.setOnLongClickListener(null);
      image.setOnClickListener(null);
    }
  }

  // File messages
  private void setMessageFileLayout(Context context, final MtrxMessage msg, boolean displayTop, String date, LinearLayout messageTop, TextView messageDate, ImageView userAvatar, TextView userName, ImageView image, final TextView fileName) {
    if (userAvatar != null) {
      addMtrxPopupMemberActions(context, msg.senderId, userAvatar);
      Ui.setMtrxAvatar(context, userAvatar, msg.urlAvatar, msg.senderDisplayName);
    }
    if (userName != null) {
      final String userDisplayName = (!TextUtils.isEmpty(msg.senderDisplayName)) ? msg.senderDisplayName : context.getResources().getString(R.string.mtrx_room_messages_unknow_user_name);
      userName.setText(userDisplayName);
    }
    messageDate.setText(date);
    messageTop.setVisibility(((displayTop)) ? View.VISIBLE : View.GONE);

    final MtrxMessage.FileDetail fileDetail = msg.fileDetail;
    if (fileDetail != null) {
      // Shows the file name with its MIME type in brackets on a second line.
      fileName.setText(fileDetail.fileName + "\n" + "(" + fileDetail.mimeType + ")");
    }

    // Tap and long-press handlers are attached only outside the not sent, not sent yet and sending
    // states.
    if (msg.state != 3 && msg.state != 0 && msg.state != 2) {
      final View.OnClickListener listener = new View.OnClickListener() {
        public void onClick(View view) {
          // A missing storage permission is requested, yet the share is still attempted in the
          // same tap.
          if (!Permission.checkStoragePermission(context)) {
            Permission.requestStoragePermissions((MtrxRoomMessagesActivity) context);
          }
          if (context != null && ((MtrxRoomMessagesActivity) context).getSupportFragmentManager() != null) {
            ((MtrxRoomMessagesActivity) context).shareFile(msg);
          }
        }
      };

      fileName.setOnClickListener(listener);
      image.setOnClickListener(listener);

      View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          if (!Permission.checkStoragePermission(context)) {
            Permission.requestStoragePermissions((MtrxRoomMessagesActivity) context);
          }
          selectMessageAction(context, msg);
          return true;
        }
      };
      fileName.setOnLongClickListener(onLongClickListener);
      image.setOnLongClickListener(onLongClickListener);
    }
  }

  // Video messages
  private void setMessageVideoLayout(Context context, final MtrxMessage msg, boolean displayTop, String date, LinearLayout messageTop, TextView messageDate, ImageView userAvatar, TextView userName, ImageView image, final TextView fileName) {
    if (userAvatar != null) {
      addMtrxPopupMemberActions(context, msg.senderId, userAvatar);
      Ui.setMtrxAvatar(context, userAvatar, msg.urlAvatar, msg.senderDisplayName);
    }
    if (userName != null) {
      final String userDisplayName = (!TextUtils.isEmpty(msg.senderDisplayName)) ? msg.senderDisplayName : context.getResources().getString(R.string.mtrx_room_messages_unknow_user_name);
      userName.setText(userDisplayName);
    }
    messageDate.setText(date);
    messageTop.setVisibility(((displayTop)) ? View.VISIBLE : View.GONE);

    final MtrxMessage.FileDetail fileDetail = msg.fileDetail;
    if (fileDetail != null) {
      // Same name and MIME label as file rows.
      fileName.setText(fileDetail.fileName + "\n" + "(" + fileDetail.mimeType + ")");
    }

    if (msg.state != 3 && msg.state != 0 && msg.state != 2) {
      // A tap shows a progress popup, fetches a playable URL asynchronously and opens the video
      // viewer with it under the url key; an error just closes the popup.
      final View.OnClickListener listener = v ->
          {
            PopupLoadInProgress.show(((MtrxRoomMessagesActivity) context));
            MtrxMediasUtils.getVideoUrl(context, msg, new MtrxMediasUtils.VideoCallBack() {
              @Override
              public void onSuccess(@NonNull String videoUrl) {
                // Only a non-empty URL closes the popup and opens the viewer.
                if (!TextUtils.isEmpty(videoUrl)) {
                  PopupLoadInProgress.hide();
                  Bundle bundle = new Bundle();
                  bundle.putString("url", videoUrl);
                  NavigateTo.videoViewerActivity(context, bundle);
                }
              }

              @Override
              public void onError(String message) {
                PopupLoadInProgress.hide();
              }
            });
          };
      fileName.setOnClickListener(listener);
      image.setOnClickListener(listener);

      View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          if (!Permission.checkStoragePermission(context)) {
            Permission.requestStoragePermissions((MtrxRoomMessagesActivity) context);
          }
          selectMessageAction(context, msg);
          return true;
        }
      };
      fileName.setOnLongClickListener(onLongClickListener);
      image.setOnLongClickListener(onLongClickListener);
    }
  }

  /**
   * Lays out and styles the message bubble and the sending status line shared by all non-header
   * row types.
   */
  private void setBackgroundLayout(Context context, boolean isMain, final LinearLayout layoutBackground, boolean messageFile, short messageState, TextView messageSending) {
    // + background layout
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Own bubbles sit at the end with a 112 dp start margin and 16 dp end margin, others at the
    // start with 64 dp and 58 dp. The top margin of 16 is raw pixels, not converted from dp.
    params.setMargins(Ui.dpToPx(context, ((isMain) ? 112 : 64)), 16, Ui.dpToPx(context, (isMain) ? 16 : 58), 0);
    params.gravity = (isMain) ? Gravity.END : Gravity.START;
    layoutBackground.setLayoutParams(params);
    // + background
    if (!messageFile) {
      layoutBackground.setBackground(context.getResources().getDrawable(((isMain) ? R.drawable.mtrx_background_message_myself : R.drawable.mtrx_background_message_from), context.getTheme()));
    }
    // Others' rows are always enabled; own rows only in states 4 or -1.
    layoutBackground.setEnabled(!isMain || messageState == 4 || messageState == -1);
    // status
    if (messageSending != null) {
      // State 3 shows the not-sent label and states 0 and 2 the sending label; any other state
      // hides it.
      messageSending.setText((messageState == 3) ? R.string.mtrx_message_not_sending : R.string.mtrx_message_sending);
      messageSending.setVisibility((messageState == 3 || messageState == 0 || messageState == 2) ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Recolors the quote's side line: takes the selector's first child, expected to be a layer list,
   * and sets the color of its bottom shape layer. The color comes from ColorPalette using the part
   * of the root event id before the first colon, so abc:host uses abc.
   */
  private void setReplyLineColor(final StateListDrawable stateDrawable, String rootEventId) {
    final DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) stateDrawable.getConstantState();
    if (drawableContainerState != null) {

      final LayerDrawable layerDrawable = (LayerDrawable) drawableContainerState.getChildren()[0];
      final GradientDrawable item = (GradientDrawable) layerDrawable.getDrawable(0);

      final ColorPalette colors = ColorPalette.COLORS;
      if (rootEventId.contains(":")) {
        item.setColor(colors.getColor(rootEventId.split(":")[0]));
      } else {
        item.setColor(colors.getColor(rootEventId));
      }
    }
  }

  // Makes #hashtags clickable to search for them
  private Spannable highlightHashTag(Context context, Spanned message) {
    // In encrypted rooms the text is copied with no links added.
    if (isRoomEncrypted) return new SpannableString(message);

    final Spannable spannable = new SpannableString(message);
    // Matches # followed by one or more letters, digits, underscores or hyphens: in see #tag_1 now
    // the span covers #tag_1, characters 4 to 10.
    Matcher matcher = Pattern.compile("#([A-Za-z0-9_-]+)").matcher(spannable); //  #hashtag

    final int characterForegroundColor = ContextCompat.getColor(context, R.color.yellow);
    while (matcher.find()) {
      ClickableSpan clickableSpan = new ClickableSpan() {
        @Override
        public void onClick(View view) {
          // The span's bounds are read back from the TextView's text, so the searched string
          // includes the leading #.
          Spanned s = (Spanned) ((TextView) view).getText();
          int start = s.getSpanStart(this);
          int end = s.getSpanEnd(this);
          String text = s.subSequence(start, end).toString();
          ((MtrxRoomMessagesActivity) context).searchText(text);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
          // linkColor is set before the parent call, which paints the text in linkColor and
          // underlines it, so hashtags show in yellow.
          ds.linkColor = characterForegroundColor;
          super.updateDrawState(ds);
        }
      };
      spannable.setSpan(clickableSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    return spannable;
  }

  /**
   * Case-insensitive highlight: text and query are both lowercased before matching, and each match
   * gets a yellow background and black text. For the query ab in xABx the spans cover characters 1
   * to 3.
   */
  private Spannable highlightSearchText(Context context, Spanned message, String textToHighlight) {
    final Spannable spannable = new SpannableString(message);
    final int characterBackgroundColor = ContextCompat.getColor(context, R.color.yellow);
    final int characterForegroundColor = ContextCompat.getColor(context, R.color.black);

    // the searched text is matched literally
    Pattern pattern = Pattern.compile(Pattern.quote(textToHighlight.toLowerCase()));
    // Match offsets from the lowercased copy are applied directly to the original spannable.
    Matcher matcher = pattern.matcher(spannable.toString().toLowerCase());
    while (matcher.find()) {
      spannable.setSpan(new BackgroundColorSpan(characterBackgroundColor), matcher.start(), matcher.end(), Spannable.SPAN_MARK_MARK);
      spannable.setSpan(new ForegroundColorSpan(characterForegroundColor), matcher.start(), matcher.end(), Spannable.SPAN_MARK_MARK);
    }
    return spannable;
  }

  /**
   * Makes the view open the member action menu for this sender; nothing is attached when the
   * sender id or the view is null.
   */
  private void addMtrxPopupMemberActions(Context context, String senderId, View imageView) {
    if (senderId != null && imageView != null) {
      imageView.setOnClickListener(v -> {
        ((MtrxRoomMessagesActivity) context).getMtrxPopupMemberActions().setPopupMenu(senderId, ((MtrxRoomMessagesActivity) context));
      });
    }
  }

}
