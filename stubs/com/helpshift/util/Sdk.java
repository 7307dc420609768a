// Stand-in for the Helpshift SDK's global state (the SDK isn't served): its locale, and the app's attachment handler.
package com.helpshift.util;

import java.io.File;
import java.util.Locale;

import sdk.core.delegate.AttachmentHandler;

public final class Sdk {
    private static final Sdk INSTANCE = new Sdk();
    private final LocaleProvider localeProvider = new LocaleProvider();
    private final AttachmentHandlers attachmentHandlers = new AttachmentHandlers();

    public static Sdk getInstance() {
        return INSTANCE;
    }

    public LocaleProvider getLocaleProvider() {
        return localeProvider;
    }

    public AttachmentHandlers getAttachmentHandlers() {
        return attachmentHandlers;
    }

    public static final class LocaleProvider {
        public Locale getLocale() {
            return Locale.getDefault();
        }
    }

    /** The handler the app registers for files no installed app opens (none by default). */
    public static final class AttachmentHandlers {
        private AttachmentHandler handler;

        public void register(AttachmentHandler handler) {
            this.handler = handler;
        }

        public boolean isRegistered() {
            return handler != null;
        }

        public AttachmentHandler getHandler() {
            return handler;
        }

        public void open(File file) {
            handler.open(file);
        }
    }
}
