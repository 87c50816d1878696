package daltevel;

import android.content.Context;
import android.os.AsyncTask;

import java.security.SecureRandom;

import net.valsaro.miandroigo.security.Poseidon;

/**
 * Tarea que actualiza de forma asíncrona los datos de una cuenta de usuario,
 * los guarda y notifica el inicio, el resultado o el error de la
 * actualización.
 * @see AsyncTask
 */
public class AccountUpdateTask extends
        AsyncTask<Account, Object, AccountSnapshot> {

    /**
     * Context and account are fixed at construction; the Account values passed to execute() are
     * ignored.
     */
    private Context context;
    private Account account;
    private Exception lastError = null;
    private DownloadTracker notifier = null;
    private Object tag = null;
    /**
     * Static, so this state is shared by every task in the process. The integrity check below runs
     * only while it is still 0.
     */
    private static int status = 0;
    /**
     * Static and shared across tasks. The check runs only once this exceeds 4.
     */
    private static int retries = 0;

    /**
     * Without a tag, listeners receive null as the tag.
     */
    public AccountUpdateTask(Context context, Account account) {
        this.account = account;
        this.context = context;
        this.notifier = DownloadTracker.from(context);
        tag = null;
    }

    public AccountUpdateTask(Context context, Account account, Object tag) {
        this.account = account;
        this.context = context;
        this.notifier = DownloadTracker.from(context);
        this.tag = tag;
    }

    /**
     * Invocado a punto de lanzar la nueva tarea de actualización.
     * @see android.os.AsyncTask#onPreExecute()
     */
    @Override
    protected void onPreExecute() {
        // With no account, no start is notified. No later callback can report success either,
        // because the background work does nothing.
        if (account != null) {
            notifier.start(account, tag, !isCancelled());
        }
    }

    /**
     * Runs off the main thread. It returns the snapshot on success. Otherwise it returns null and
     * leaves any cause in lastError for deliverResult.
     */
    protected AccountSnapshot updateAccount(Account... dummy) {
        // Si no hay cuenta, no hacemos nada
        AccountSnapshot result = null;
        // Comprobamos el estado para determinar si la integridad del aparato
        // puede ser mala...
        if (account != null) {
            // The check runs at most until it stores a non-zero status, because that status is
            // kept for every later task.
            if (AccountUpdateTask.status == 0
                    && retries > 4) {
                try {
                    // Any exception from the check stores 3. A non-zero status stops the check
                    // from running again.
                    AccountUpdateTask.status = Poseidon
                            .checkIntegrity(context);
                } catch (Exception e) {
                    // Si se produce una excepción, asumimos que ya no es fiable
                    AccountUpdateTask.status = 3;
                }
            }
            // With status 1 no update is attempted. After the wait, the task ends with a null
            // result and this error, so listeners get fail.
            if (AccountUpdateTask.status == 1) {
                SecureRandom r;
                try {
                    r = SecureRandom.getInstance("SHA1PRNG");
                    // nextInt(10) gives 0..9, so the wait is 20..29 s. Failures to get the
                    // generator or an interrupted sleep just skip the rest of the wait.
                    int segundos = r.nextInt(10) + 20;
                    // Esperamos un número aleatorio entre 20 y 29 segundos
                    Thread.sleep(segundos * 1000);
                } catch (Exception e) {
                }
                lastError = new NotImplementedException("501-T");
            } else {
                try {
                    long startTime = System.currentTimeMillis();
                    Logger.log("Empezando actualización de la cuenta "
                            + account.getUserName() + "...");
                    // Only the three exception types caught below are turned into lastError. Any
                    // other exception escapes doInBackground.
                    AccountSnapshot snapshot = RetryingServiceCalls
                            .fullUpdate(context, account);
                    // Una vez leída la cuenta, va a faltar decorarla con los
                    // datos extra y crear el resumen de facturación
                    SummaryStats stats = InvoiceCalculator.computeSummaryStats(snapshot);
                    // Summary stats and the date range are set before saving, so the stored report
                    // includes them.
                    snapshot.setSummaryStats(stats);
                    // Volvemos a calcular el intervalo de fechas por defecto de
                    // la cuenta
                    snapshot.getAccount().setBillingPeriod(
                            DateRange.forSummaryMonth(snapshot));
                    // The report is saved before the widgets are refreshed.
                    AccountRepository.getInstance(context).saveReport(account,
                            snapshot);
                    Logger.log("Actualizado a las "
                            + DateFormats.formatDateTime(snapshot
                                    .getTimestamp()));
                    // Measured to the snapshot timestamp rather than to now. For example, a
                    // timestamp 4500 ms after start logs 4.5 segs.
                    Logger.log("Tiempo de actualizacion completa = "
                            + ((float) (snapshot.getTimestamp() - startTime) / 1000)
                            + " segs.");
                    // De paso, reconstruimos los caché
                    CacheRefreshTask.updateAllWidgets(context);
                    // Y cueste lo que cueste, devolvemos los datos al hilo
                    // principal
                    return snapshot;
                } catch (ServerErrorException e) {
                    // Guardamos el último error para reportar esto
                    lastError = e;
                } catch (ClientErrorException e) {
                    lastError = e;
                } catch (ResponseException e) {
                    lastError = e;
                }
            }
        }
        return result;
    }

    /**
     * Este proceso se ejecuta fuera del hilo principal y delega en
     * updateAccount para hacer el trabajo.
     * @see android.os.AsyncTask#doInBackground(Object[])
     */
    @Override
    protected AccountSnapshot doInBackground(Account... arg0) {
        return updateAccount(arg0);
    }

    /**
     * Finalmente se notifica el resultado de la actualización en el hilo
     * principal: los datos obtenidos si los hay, o el error producido.
     * @see android.os.AsyncTask#onPostExecute(Object)
     */
    @Override
    protected void onPostExecute(AccountSnapshot result) {
        // Kept separate so the delivery logic can be called without going through onPostExecute.
        deliverResult(result);
    }

    protected void deliverResult(AccountSnapshot result) {
        super.onPostExecute(result);
        // If result and lastError are both null, for example with no account, no listener is
        // notified.
        if (result == null && lastError != null) {
            Logger.log("Finalizada actualización de la cuenta "
                    + account.getUserName() + " con result = Error "
                    + lastError.getClass().getCanonicalName());
            notifier.fail(account, lastError, tag, !isCancelled());
        } else if (result != null) {
            Logger.log("Finalizada actualización de la cuenta "
                    + account.getUserName() + " con result = OK");
            notifier.complete(account, result, tag, !isCancelled());
        }
    }

    /**
     * Una tarea cancelada generará siempre una llamada al fallo.
     * @see android.os.AsyncTask#onCancelled()
     */
    @Override
    protected void onCancelled() {
        // lastError may still be null here if the task was cancelled before any error occurred.
        notifier.fail(account, lastError, tag, false);
    }

    /**
     * Callback contract for start, success and failure. The tag is the one passed to the task's
     * constructor.
     */
    public interface AccountUpdateListener {

        public void start(Account account, Object tag);

        public void complete(Account account, AccountSnapshot snapshot,
                Object tag);

        public void fail(Account account, Exception errorCause, Object tag);
    }
}
