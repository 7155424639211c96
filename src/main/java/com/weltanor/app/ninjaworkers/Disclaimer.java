/*
 * Shows a terms page in a WebView and lets the user accept it only after the page has loaded and
 * two more seconds have passed. Until then the checkbox and the agree button are hidden and
 * disabled, and tick reveals them. Pressing agree with the box ticked sets the shared disclaimer
 * flag to 1 and returns RESULT_OK to the caller. Pressing back ends the whole process instead.
 */
package com.weltanor.app.ninjaworkers;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;

public class Disclaimer extends AppCompatActivity
{

    WebView webView;
    Button   buttonAgree;
    CheckBox checkAgree;
    Handler handler;
    Globals globals = Globals.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_disclaimer);

        webView = (WebView)findViewById(R.id.webView);
        buttonAgree = (Button)findViewById(R.id.buttonAgree);
        checkAgree = (CheckBox)findViewById(R.id.checkAgree);

        buttonAgree.setEnabled(false);
        checkAgree.setEnabled(false);
        checkAgree.setVisibility(View.INVISIBLE);
        buttonAgree.setVisibility(View.INVISIBLE);

        buttonAgree.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                globals.Log("devlog","DISCLAIMER BACK PRESSED");
                // If the box is unticked, pressing agree does nothing.
                if (checkAgree.isChecked()) {
                    globals.disclaimer = 1;
                    Intent goBack = new Intent();
                    setResult(RESULT_OK, goBack);
                    finish();
                }
            }});


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                // Each finished page load schedules its own tick. Running tick more than once only
                // shows and enables the same controls again.
                handler = new Handler();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tick();
                    }
                }, 2000);

            }
        });


        webView.loadUrl("https://www.terms-site.example/terms");
    }

    public void tick() {

        checkAgree.setEnabled(true);
        buttonAgree.setEnabled(true);
        checkAgree.setVisibility(View.VISIBLE);
        buttonAgree.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // The process ends here, so the caller gets no result from this path.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
        }

}
