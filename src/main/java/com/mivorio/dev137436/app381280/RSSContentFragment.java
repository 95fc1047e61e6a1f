/*
 * A page of the item pager, built through newInstance, which puts all inputs in the fragment
 * arguments so they survive recreation. onCreateView fills the title and date views, then either
 * loads the item's link live or renders the stored body. Only the live case enables the options
 * menu, whose refresh item reloads the web view.
 */
package com.mivorio.dev137436.app381280;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/** One item of the detail pager: its title, date and body, or its link loaded in the app. */
public class RSSContentFragment extends Fragment {

    private WebView webView;

    /**
     * Use this rather than the constructor, since onCreateView reads everything from the
     * arguments.
     */
    public static Fragment newInstance(String title, String link, String body, String pubDate, boolean openLinkInApp) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("body", body);
        args.putString("pubDate", pubDate);
        args.putBoolean("openLinkInApp", openLinkInApp);
        RSSContentFragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.rss_content_fragment, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.date)).setText(args.getString("pubDate"));
        webView = (WebView) view.findViewById(R.id.webview);
        String link = args.getString("link");
        // An empty or missing link falls back to the body even when openLinkInApp is set, so an
        // item without a link shows its stored HTML.
        if (args.getBoolean("openLinkInApp") && link != null && !link.equals("")) {
            // Links followed in the page stay in this view.
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(link);
            setHasOptionsMenu(true);
        } else {
            // The link serves as the base URL, so relative addresses inside the body resolve
            // against the item's page.
            webView.loadDataWithBaseURL(link, args.getString("body"), "text/html", "UTF-8", null);
        }
        return view;
    }

    /** The refresh item of rss_content_options_menu reloads the page. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            webView.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
