/* Stand-in for the framework's local renderer, chosen by the header "renderer: local": the same pages. */
package com.quabelix.ui.test.local.renderer;

import com.quabelix.ui.ext.ExtIOProcessor;

public class LocalIOProcessor extends ExtIOProcessor {
    public LocalIOProcessor(String id) {
        super(id);
    }
}
