// Stand-in for ChatKit: which view holder shows which message (incoming or outcoming, text or picture), and the
// holders themselves; a holder class is made with its (View) constructor, as ChatKit makes the ones set here.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

public class MessageHolders {
    private static final int INCOMING_TEXT = 0, OUTCOMING_TEXT = 1, INCOMING_IMAGE = 2, OUTCOMING_IMAGE = 3;

    @SuppressWarnings("rawtypes")
    private final Class[] holderClasses = {IncomingTextMessageViewHolder.class, OutcomingTextMessageViewHolder.class,
            IncomingImageMessageViewHolder.class, OutcomingImageMessageViewHolder.class};

    public MessageHolders setIncomingTextHolder(Class<? extends BaseMessageViewHolder<? extends IMessage>> holder) {
        holderClasses[INCOMING_TEXT] = holder;
        return this;
    }

    public MessageHolders setOutcomingTextHolder(Class<? extends BaseMessageViewHolder<? extends IMessage>> holder) {
        holderClasses[OUTCOMING_TEXT] = holder;
        return this;
    }

    public MessageHolders setIncomingImageHolder(Class<? extends BaseMessageViewHolder<? extends MessageContentType.Image>> holder) {
        holderClasses[INCOMING_IMAGE] = holder;
        return this;
    }

    public MessageHolders setOutcomingImageHolder(Class<? extends BaseMessageViewHolder<? extends MessageContentType.Image>> holder) {
        holderClasses[OUTCOMING_IMAGE] = holder;
        return this;
    }

    int viewType(IMessage message, String senderId) {
        boolean image = message instanceof MessageContentType.Image && ((MessageContentType.Image) message).getImageUrl() != null;
        boolean outcoming = message.getUser() != null && senderId.equals(message.getUser().getId());
        return (image ? INCOMING_IMAGE : INCOMING_TEXT) + (outcoming ? 1 : 0);
    }

    // A row: the author's avatar (incoming only), then the author and time above the text or picture.
    @SuppressWarnings("unchecked")
    <M extends IMessage> BaseMessageViewHolder<M> create(ViewGroup parent, int viewType, ImageLoader imageLoader) {
        // The row is built in code here. ChatKit inflates its own layout resource for each holder
        // type, so views that a holder looks up by id do not exist in these rows.
        Context context = parent.getContext();
        boolean outcoming = viewType % 2 == 1;
        LinearLayout row = new LinearLayout(context);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setGravity(outcoming ? Gravity.END : Gravity.START);
        row.setPadding(16, 8, 16, 8);
        ImageView avatar = new ImageView(context);
        avatar.setTag("avatar");
        avatar.setVisibility(outcoming ? View.GONE : View.VISIBLE);
        row.addView(avatar, new LinearLayout.LayoutParams(80, 80));
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        row.addView(column);
        TextView meta = new TextView(context);
        meta.setTag("meta");
        meta.setTextColor(Color.GRAY);
        column.addView(meta);
        View bubble = viewType >= INCOMING_IMAGE ? new ImageView(context) : new TextView(context);
        bubble.setTag("bubble");
        column.addView(bubble, viewType >= INCOMING_IMAGE ? new LinearLayout.LayoutParams(480, 480) : new LinearLayout.LayoutParams(-2, -2));
        try {
            BaseMessageViewHolder<M> holder = (BaseMessageViewHolder<M>) holderClasses[viewType].getConstructor(View.class).newInstance(row);
            holder.imageLoader = imageLoader;
            return holder;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(holderClasses[viewType] + " needs a public (View) constructor", e);
        }
    }

    public abstract static class BaseMessageViewHolder<M extends IMessage> extends RecyclerView.ViewHolder {
        protected ImageLoader imageLoader;
        protected final TextView meta;
        protected final ImageView userAvatar;

        public BaseMessageViewHolder(View itemView) {
            super(itemView);
            // These holders find their views by tag. ChatKit's holders look them up by resource
            // id.
            meta = itemView.findViewWithTag("meta");
            userAvatar = itemView.findViewWithTag("avatar");
        }

        public void onBind(M message) {
            String time = message.getCreatedAt() == null ? "" : DateFormat.getTimeFormat(itemView.getContext()).format(message.getCreatedAt());
            String name = message.getUser() == null || message.getUser().getName() == null ? "" : message.getUser().getName();
            meta.setText(name.isEmpty() ? time : name + " · " + time);
            if (userAvatar.getVisibility() == View.VISIBLE && imageLoader != null && message.getUser() != null) {
                imageLoader.loadImage(userAvatar, message.getUser().getAvatar());
            }
        }
    }

    public static class IncomingTextMessageViewHolder<M extends IMessage> extends BaseMessageViewHolder<M> {
        protected final TextView text;

        public IncomingTextMessageViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewWithTag("bubble");
        }

        @Override
        public void onBind(M message) {
            super.onBind(message);
            text.setText(message.getText());
        }
    }

    public static class OutcomingTextMessageViewHolder<M extends IMessage> extends IncomingTextMessageViewHolder<M> {
        public OutcomingTextMessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class IncomingImageMessageViewHolder<M extends MessageContentType.Image> extends BaseMessageViewHolder<M> {
        protected final ImageView image;

        public IncomingImageMessageViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewWithTag("bubble");
        }

        @Override
        public void onBind(M message) {
            super.onBind(message);
            if (imageLoader != null) {
                imageLoader.loadImage(image, message.getImageUrl());
            }
        }
    }

    public static class OutcomingImageMessageViewHolder<M extends MessageContentType.Image> extends IncomingImageMessageViewHolder<M> {
        public OutcomingImageMessageViewHolder(View itemView) {
            super(itemView);
        }
    }
}
