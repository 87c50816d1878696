/*
 * Shows a report form and, on the send button, reads it and passes its values to a DeviceInfoTask.
 * show() stores the inflated view and the checkbox in fields that send() reads, so show() must run
 * first. Every failure in send(), whether from the input check or from anything else, ends in the
 * same error toast.
 */
package daltevel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import net.valsaro.miandroigo.R;

/**
 * Dialogo de reporte de errores
 */
public class ReportDialog implements DialogInterface.OnClickListener {

	// Layout para el formulario
	private Dialog dialog = null;
	// Contexto padre
	private Context ctx = null;
	// View interno
	private View view;
	// CheckBox con Google Mail
	private CheckBox gmsCheck;
	
	/**
	 * Class constructor
	 * 
	 * @param ctx Context Contexto 
	 */
	public ReportDialog(Context ctx) {
		// Asignación del contexto padre
		this.ctx = ctx;
	}

	/**
	 * Muestra el dialogo
	 */
	public void show() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.report_dialog, null);
        gmsCheck = (CheckBox) view.findViewById(R.id.report_accs);
        List<String> mailList = ErrorReporter.getGoogleAccounts(ctx);
        // When accounts exist, the first one fills the placeholder of rd_opt_contact. When there
        // are none the checkbox is hidden, but its unchecked state is still sent.
        if(mailList.size() > 0) {
        	String cont = ctx.getString(R.string.rd_opt_contact);
        	gmsCheck.setText(String.format(cont, mailList.get(0)));
        } else {
        	gmsCheck.setVisibility(View.GONE);
        }
        dialog = builder.setView(view)
        	.setTitle(ctx.getResources().getString(R.string.rd_title))
        	.setPositiveButton(R.string.rd_send, ReportDialog.this)
        	.setNegativeButton(R.string.ex_cancel, ReportDialog.this)
        	.create();
		dialog.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			send();
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			dismiss();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Envía el reporte
	 */
	public void send() {
		String comment;
		try {
			comment = ((TextView) view.findViewById(R.id.report_text)).getText().toString();
			String ticket = ((TextView) view.findViewById(R.id.report_ticket)).getText().toString();

			// Empty text becomes null. A comment of five characters or fewer, empty included,
			// leaves the try block, so the task never starts.
			if(ticket.length() <= 0) ticket = null;
			if(comment.length() <= 0) comment = null;
			if(comment.length() <= 5) {
				throw new Exception();
			} 
			
			// Enviamos el informe
			DeviceInfoTask infoTask = new DeviceInfoTask(ctx);
			// The task receives the report_ticket text, the comment and the checkbox state as
			// "true" or "false", in that order.
			infoTask.execute(new String[] {ticket, comment, ""+gmsCheck.isChecked()});
			
			Toast.makeText(ctx, R.string.rd_sending, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			// Cualquier error, sean errores humanos o del sistema fodolares
			// mostrara el mismo mensaje al usuario
			Toast.makeText(ctx, R.string.rd_error, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Cierra el dialogo
	 */
	public void dismiss() {
		// Clearing the field makes any later call do nothing.
		if(dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		
	}
}
