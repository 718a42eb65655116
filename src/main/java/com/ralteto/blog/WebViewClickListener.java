package com.ralteto.blog;

import android.view.View;

public final class WebViewClickListener implements View.OnClickListener {
    public final int action;
    public final WebViewFragment fragment;

    public WebViewClickListener(WebViewFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Action 0 retries and 1 goes home; any other value, negative ones included, falls through
        // to the liquid glass button, which opens the download page.
        switch (this.action) {
            case 0: {
                this.fragment.onRetryClicked(view);
                return;
            }
            case 1: {
                this.fragment.onGoHomeClicked(view);
                return;
            }
            default: {
                if (this.fragment.getActivity() instanceof MainActivity) ((MainActivity) this.fragment.getActivity()).showDownloadPage();
                return;
            }
        }
    }
}
