/*
 * Sets up crash reporting for the whole app: the annotation makes ACRA show a dialog with a
 * comment field and send reports by mail.
 */
package it.quaretix.chat;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
        formKey       = "", // will not be used
        mailTo        = "crash.reports@mailhost.example",
        mode          = ReportingInteractionMode.DIALOG,
        resDialogText = R.string.crash_dialog_text,
        resDialogIcon = android.R.drawable.ic_dialog_info, //optional. default is a warning sign
        resDialogTitle = R.string.crash_dialog_title, // optional. default is your application name
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt // optional. When defined, adds a user text field input with this text resource as a label
)
public class ComunicoIOApplication extends Application {

  @Override
  public void onCreate() {
      super.onCreate();
      // Runs after super.onCreate, once for each process start.
      ACRA.init(this);
  }
}
