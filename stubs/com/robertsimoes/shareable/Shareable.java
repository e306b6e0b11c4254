/*
 * Replacement for the Shareable library, which no registry here serves, written from its caller
 * (MainActivity's "c" function): it shares a message, a link and an image through Android, to the
 * system chooser (channel 0) or to one network.
 */
package com.robertsimoes.shareable;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Shareable {
    /** Share pages of the networks on channels 1 to 6: fb, tt, tb, li, gp, rd. */
    static final String[] SHARE_PAGES = {
            null,
            "https://www.facebook.com/sharer/sharer.php?u={url}&quote={text}",
            "https://twitter.com/intent/tweet?url={url}&text={text}",
            "https://www.tumblr.com/widgets/share/tool?canonicalUrl={url}&caption={text}",
            "https://www.linkedin.com/shareArticle?mini=true&url={url}&summary={text}",
            "https://plus.google.com/share?url={url}",
            "https://www.reddit.com/submit?url={url}&title={text}",
    };
    static final int MESSAGES = 7, MAIL = 8;

    final Builder b;

    Shareable(Builder builder) {
        b = builder;
    }

    public void share() {
        String text = b.url.isEmpty() ? b.message : b.message + " " + b.url;
        Intent intent;
        if (b.channel > 0 && b.channel < SHARE_PAGES.length) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SHARE_PAGES[b.channel]
                    .replace("{url}", Uri.encode(b.url)).replace("{text}", Uri.encode(b.message))));
        } else if (b.channel == MESSAGES) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
            intent.putExtra("sms_body", text);
        } else if (b.channel == MAIL) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_TEXT, text);
        } else {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(b.image == null ? "text/plain" : "image/*");
            send.putExtra(Intent.EXTRA_TEXT, text);
            if (b.image != null) send.putExtra(Intent.EXTRA_STREAM, b.image);
            intent = Intent.createChooser(send, null);
        }
        try {
            b.context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class Builder {
        final Context context;
        String message = "", url = "";
        Uri image;
        int channel;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder message(String message) {
            this.message = message == null ? "" : message;
            return this;
        }

        public Builder socialChannel(int channel) {
            this.channel = channel;
            return this;
        }

        public Builder url(String url) {
            this.url = url == null ? "" : url;
            return this;
        }

        public Builder image(Uri image) {
            this.image = image;
            return this;
        }

        public Shareable build() {
            return new Shareable(this);
        }
    }
}
