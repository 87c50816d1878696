/*
 * Client for the Yoigo mobile backend. login authenticates with the account's credentials and
 * stores the returned session id on the Account, and later calls send that id as request cookies
 * through fetchResponse. fetchData gathers the voice, data, consumption, tariff, user and
 * call-record responses into an AccountSnapshot, with parseCdrDetails sorting each record into
 * calls or merged charges. getBillingElements and downloadBillingPdf first confirm the session
 * through checkBalance, then list monthly bills or save an invoice PDF, while registerLine and
 * resetPin need no session. Every request is built by HttpRequestFactory and closed in a finally
 * block.
 */
package daltevel;

import android.net.Uri;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import net.valsaro.miandroigo.dataformats.MonthBillingElement;

public class YoigoClient implements BillingApi {
    private static YoigoClient instance = null;
    /**
     * The instance is created lazily, and the method is synchronized so that concurrent first
     * calls create only one.
     */
    public static synchronized YoigoClient getInstance() {
        if (instance == null) {
            instance = new YoigoClient();
        }
        return instance;
    }

    /**
     * Used to trigger the login process.
     */
    @Override
    public Boolean login(Account account)
            throws UnauthorizedException, ServerErrorException {
        // authenticate does not use the token or captcha arguments, so null is passed for both. An
        // empty session id counts as failure even when the server reported success.
        String sessionId = authenticate(account.getUserName(), account.getPassword(), null, null);
        if (sessionId == null || sessionId.length() <= 0) {
            throw new HttpVersionException("authCookie is empty");
        }
        account.setSessionId(sessionId);
        return true;
    }

    @Override
    public String getToken() {
        return null;
    }

    @Override
    public String resolveUrl(String url) {
        return null;
    }

    @Override
    public String authenticate(String username, String password,
                               String token, String captcha)
            throws UnauthorizedException, ServerErrorException {
        HttpResponse r = null;
        try {
            int app_version = 0;
            // Username and password are URI-encoded, but the device fields are not; after
            // formatting, every space in the whole URL becomes an underscore. The app version is
            // always sent as 0 and ih as empty.
            r = HttpRequestFactory.createGetRequest(String.format("https://m.yoigo.com/miyoigo-backend/authMobile?username=%s&password=%s&appversion=%s&ih=%s&brd=%s&mdl=%s&osv=%s",
                    Uri.encode(username), Uri.encode(password), app_version, "", android.os.Build.MANUFACTURER, android.os.Build.MODEL, android.os.Build.VERSION.RELEASE).replaceAll(" ", "_"));
            r.execute();
            JsonObject json;

            json = new JsonObject(r.getBodyText());
            // A missing success flag and a false one are both treated as a rejected login.
            boolean isAuth = (json.has("success") && json.getBoolean("success"));
            if (!isAuth) {
                throw new UnauthorizedException();
            }
            // The session id is taken from the response cookies, not from the JSON body.
            return r.getResponseCookies().getSessionId();
        } catch (SocketTimeoutException e) {
            throw new NotImplementedException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ServerErrorException(e);
        } catch (JsonException e) {
            throw new ServerErrorException(e);
        } finally {
            if (r != null) {
                r.close();
            }
        }
    }

    /**
     * Sends the session cookie to the balance endpoint. A 200 sets updated and returns details
     * built from the id; any other status returns updated false instead of throwing.
     * getBillingElements and downloadBillingPdf rely on this flag to detect a session that is no
     * longer accepted.
     */
    public UpdateOutcome checkBalance(String sessionId)
            throws ServerErrorException, ResponseException {
        // An empty id is rejected before any request is sent.
        if (sessionId == null || sessionId.length() <= 0) {
            throw new ResponseException("isAuth: success = false (0)");
        }

        UpdateOutcome o = new UpdateOutcome();
        HttpResponse r = HttpRequestFactory.createGetRequest("https://m.yoigo.com/miyoigo-backend/mobile/consumBalance");
        try {
            AccountDetails details = AccountDetails.fromSessionId(sessionId);
            r.setRequestCookies(details);
            r.execute();
            if (r.getStatusCode() == 200) {
                o.updated = true;
                o.details = details;
                return o;
            }
            o.updated = false;
        } catch (SocketTimeoutException e) {
            throw new NotImplementedException(e);
        } catch (IOException e) {
            throw new ServerErrorException(e);
        } finally {
            if (r != null) {
                r.close();
            }
        }

        return o;
    }

    @Override
    public AccountSnapshot fetchData(Account account)
            throws HttpVersionException, ResponseException {

        // The three usage responses are fetched before the try block, so a network or 401 failure
        // aborts the method before any JSON is read. The later responses are fetched inside it.
        AccountSnapshot snapshot = new AccountSnapshot();

        String consumption = fetchResponse("https://m.yoigo.com/miyoigo-backend/mobile/detailedConsumptionGroup", account);
        String voice = fetchResponse("https://m.yoigo.com/miyoigo-backend/mobile/voiceConsum", account);
        String data = fetchResponse("https://m.yoigo.com/miyoigo-backend/mobile/dataConsum", account);

        try {
            AccountSummary summary = new AccountSummary();
            // voiceConsum and userInfo go through parseResponse because their body may be an
            // array; the data and consumption bodies are parsed as plain objects.
            JsonObject json = parseResponse(voice);
            int voiceMax = json.getInt("minutesLimit");
            // A positive minutesLimit marks a flat rate, and only then are the contracted and used
            // minutes recorded; with 0 or less they stay unset.
            summary.setVoiceFlatRate(voiceMax > 0);
            if (voiceMax > 0) {
                summary.setContractedVoice(voiceMax);
                summary.setVoiceUsage(json.getInt("minutesUsage"));
            }
            json = new JsonObject(data);
            summary.setContractedData(json.getInt("maximum"));
            summary.setData((float) json.getDouble("consumed"));
            json = new JsonObject(consumption);
            List<InvoiceItem> items = new ArrayList<InvoiceItem>();
            JsonArray arr = json.getArray("consumptionDetails");
            // Only items that have an amount greater than zero become invoice lines. A "Total"
            // line taken from the overall consumption is always appended last, so the list is
            // never empty even when no item qualifies.
            for (int i = 0; i < arr.length(); i++) {
                JsonObject item = arr.getObject(i);
                if (item.has("amount")) {
                    if (item.getDouble("amount") > 0) {
                        items.add(new InvoiceItem(item.getString("text"), (float) item.getDouble("amount")));
                    }
                }
            }
            items.add(new InvoiceItem("Total", (float) json.getDouble("consumption")));
            summary.setInvoiceItems(items);
            // The consumption variable is reused here to hold the tariff response for the Mainland
            // region.
            consumption = fetchResponse(String.format("https://m.yoigo.com/miyoigo-backend/mobile/myTariff?land=%s", "Mainland"), account);
            json = new JsonObject(consumption);
            summary.setRate(json.getString("name"));
            summary.setRateInfinite(json.getBoolean("infiniteCalls"));
            json = parseResponse(fetchResponse("https://m.yoigo.com/miyoigo-backend/mobile/userInfo", account));
            summary.setHasCard(json.has("prepaid") && json.getBoolean("prepaid"));
            summary.setUser(json.getString("msisdn"));


            snapshot.setAccount(summary);

            consumption = fetchResponse("https://m.yoigo.com/miyoigo-backend/mobile/cdr", account);
            // The call-record response feeds parseCdrDetails; calls and charges are stored as
            // separate lists on the snapshot.
            CdrParseResult result = parseCdrDetails(new JsonObject(consumption));
            snapshot.setDetailedCalls(result.calls);
            snapshot.setDetailedData(result.charges);

            // refreshed stays true if it was already set, and also becomes true when the
            // call-record response had no cdrDetails field.
            snapshot.setRefreshed(snapshot.isRefreshed() || result.noDetails);
            snapshot.setTimestamp(System.currentTimeMillis());

            return snapshot;
        } catch (JsonException e) {
            // A JSON error from any of the parsed responses is wrapped as HttpVersionException.
            throw new HttpVersionException(e);
        }
    }

    /**
     * Accepts either an object or an array body; for an array only the first element is used, so
     * "[{"a":1},{"a":2}]" yields {"a":1}.
     */
    private JsonObject parseResponse(String responseText) throws JsonException {
        if(responseText.startsWith("[")) {
            JsonArray array = new JsonArray(responseText);
            return array.getObject(0);
        } else {
            return new JsonObject(responseText);
        }

    }

    @SneakyThrows
    private String fetchResponse(String url, Account account) {
        HttpResponse r = HttpRequestFactory.createGetRequest(url);

        try {
            AccountDetails details = AccountDetails.fromSessionId(account.getSessionId());
            r.setRequestCookies(details);

            r.execute();
            if (r.getStatusCode() == 401) {
                throw new ResponseException();
            }
            return r.getBodyText();
        } catch (SocketTimeoutException e) {
            throw new NotImplementedException(e);
        } catch (IOException e) {
            throw new ServerErrorException(e);
        } catch(ResponseException e) {
            throw e;
        } catch (Exception e) {
            throw new HttpVersionException(e);
        } finally {
            r.close();
        }
    }

    /**
     * Parses the input cdrDetail returning the identified type
     * @param cdrDetail Detail to be parsed
     * @return 1 if this is a call/message, 2 if it's a data charge, 0 if unknown
     * @throws HttpVersionException pass-through cdr parsing exception
     */
    private int parseCdrType(JsonObject cdrDetail)
            throws HttpVersionException {
        // The checks run in order and the first match wins: tariff-change entries give 0, a
        // numberless record typed llamadas or nacionales gives 1, any non-blank msisdn gives 1, a
        // type containing "voice roaming" gives 1, and a non-blank amount gives 2. For example,
        // {type:"Cambio de tarifa", msisdn:"600"} gives 0 even though it has a number.
        try {
            if(cdrDetail.has("type")) {
                //If this is a charge change, we need to reject it
                String type = cdrDetail.getString("type") != null ? cdrDetail.getString("type") : null;
                String number = cdrDetail.has("msisdn") ? cdrDetail.getString("msisdn") : null;

                //We need to exclude tariff change charges
                if(!ParseUtils.isEmpty(type)) {
                    String typeLwr = type.toLowerCase();
                    // The match ignores case, and both words must appear anywhere in the type.
                    if(typeLwr.contains("cambio") && typeLwr.contains("tarifa")) {
                        return 0;
                    }
                }

                //Identify a weird case where a call has no number and corresponds
                //to a call
                if(ParseUtils.isEmpty(number) && !ParseUtils.isEmpty(type)) {
                    // This is checked only when msisdn is absent or empty, and the type must equal
                    // one of the two words exactly, ignoring case.
                    if((type.toLowerCase().equals("llamadas") ||
                            type.toLowerCase().equals("nacionales"))) {
                        return 1;
                    }
                }
            }

            //Everything with a number is a call
            if(cdrDetail.has("msisdn")) {
                String num = cdrDetail.getString("msisdn");
                if(num != null && num.trim().length() > 0) {
                    return 1;
                }
            }

            //Voice roaming entries are calls
            if(cdrDetail.has("type")) {
                String type = cdrDetail.getString("type");
                if(type != null && type.trim().length() > 0) {
                    if(( type.toLowerCase().contains("voice roaming"))) {
                        return 1;
                    }
                }
            }

            //Everything with an amount is a charge
            if(cdrDetail.has("amount")) {
                String num = cdrDetail.getString("amount");
                if(num != null && num.trim().length() > 0) {
                    // An amount of exactly "--" is not counted as a charge, so such a record falls
                    // through to 0.
                    if(!"--".equals(num))
                        return 2;
                }
            }

            //unidentified
            return 0;
        } catch(JsonException e) {
            throw new HttpVersionException("parseCDRType",e);
        }
    }

    public CdrParseResult parseCdrDetails(JsonObject json)
            throws HttpVersionException {
        // The result gets empty lists before parsing, so a response without cdrDetails returns
        // empty lists with noDetails set, not null lists.
        CdrParseResult result = new CdrParseResult();
        List<DetailedCall> calls = new ArrayList<DetailedCall>();
        List<DetailedUsage> charges = new ArrayList<DetailedUsage>();
        result.calls = calls;
        result.charges = charges;
        result.totalCost = 0.0f;

        if (!json.has("cdrDetails")) {
            result.noDetails = true;
        } else {
            try {
                JsonArray detailsArray = json.getArray("cdrDetails");
                for (int j = 0; j < detailsArray.length(); j++) {
                    JsonObject item = detailsArray.getObject(j);
                    // Every field is read for each record before it is classified. Any exception
                    // while reading or building a record is wrapped as HttpVersionException, so
                    // one malformed record fails the whole parse.
                    Double amount = item.getDouble("amount");
                    String date = item.getString("date");
                    String destination = item.getString("destination");
                    Double quantity = item.getDouble("quantity");
                    String tariff = item.getString("tariff");
                    String time = item.getString("time");
                    String type = item.getString("type");
                    String msisdn = item.getString("msisdn");
                    String typeLwr = (type != null) ? type.toLowerCase() : "";

                    // Because && binds tighter than ||, this reads as (compra and contenidos and
                    // premium) or (servicios premium and quantity exactly 1). Matching records
                    // become "sms premium" calls with no destination or number and never reach
                    // parseCdrType.
                    if(((typeLwr.contains("compra")) && (typeLwr.contains("contenidos"))) && (typeLwr.contains("premium"))
                            || typeLwr.contains("servicios premium") && Double.valueOf(1.0).equals(quantity)) {
                        DetailedCall premiumSMS = buildCallRecord(amount, date, time,
                                "","",1.0,tariff,"sms premium");
                        calls.add(premiumSMS);
                        continue;
                    }

                    // A result of 0 matches neither branch, so the record is dropped.
                    int cdrType = parseCdrType(item);
                    if(cdrType == 1) {
                        DetailedCall call;
                        call = buildCallRecord(amount,date,time,destination,msisdn,
                                quantity,tariff,type);
                        calls.add(call);
                    } else if(cdrType == 2) {
                        DetailedUsage charge;
                        charge = buildChargeRecord(amount,date,time,destination,msisdn,
                                quantity,tariff,type);
                        //Merge charges with matching timestamps
                        boolean merged = false;
                        // The charge's length is added before the merge check, so totalCost counts
                        // every charge once, whether or not it is folded into an earlier entry.
                        result.totalCost += charge.getLength();
                        // A charge whose timestamp equals an earlier one is folded into that entry
                        // by adding the lengths, and the later record's price and type are not
                        // kept. Two records with quantities 10 and 15 and equal timestamps become
                        // one entry of length 25.
                        for(int m = 0; m < charges.size(); m++) {
                            if(charges.get(m).getTimestamp() == charge.getTimestamp()) {
                                float prevLen = charges.get(m).getLength();
                                charges.get(m).setLength(prevLen +
                                        charge.getLength());
                                merged = true;
                            }
                        }

                        if(!merged)
                            charges.add(charge);
                    }
                }

            } catch (Exception e) {
                throw new HttpVersionException("parseDetailedData",e);
            }
        }

        return result;
    }

    /**
     * type, amount and quantity must not be null, because they are lowercased or unboxed. The
     * chain takes the first rule that matches, so sms wins over mms and premium, and a priced
     * nacional call is decided before the zero-price checks.
     */
    private DetailedCall buildCallRecord(Double amount, String date, String time,
                                         String destination, String msisdn,
                                         Double quantity, String tariff,
                                         String type) {
        DetailedCall call = new DetailedCall();
        String typeLwr = type.toLowerCase();
        call.setPrice(Float.valueOf(amount.floatValue()));
        // Type is a bit set: the low bits give the kind of record, the high bits qualify it
        if(typeLwr.contains("sms")) {
            if(typeLwr.contains("premium")) {
                call.setType(514);
            } else {
                call.setType(2);
            }
        } else if(typeLwr.contains("mms")) {
            call.setType(4);
        } else if (call.getPrice() > 0 && typeLwr.contains("nacional")) {
            call.setType(1);
        } else if ((call.getPrice().floatValue() == 0f) &&
                (typeLwr.equals("llamadas") || typeLwr.contains("tarifa plana") ||
                        typeLwr.contains("t. plana"))) {
            // 257 & 1 == 1, and the same holds for 1025 and 513, so these flagged records still
            // count as calls for the length rule below.
            call.setType(257);
        } else if ( (call.getPrice().floatValue() == 0f) &&
                (typeLwr.contains("gratuit") || typeLwr.contains("n al cliente"))) {
            call.setType(1025);
        } else if(typeLwr.contains("premium")) {
            call.setType(513);
        } else {
            call.setType(1);
        }
        // The date and time strings are combined into a single timestamp.
        call.setTimestamp(ParseUtils.parseDateTime(date,time));
        // A missing number becomes an empty string, because stripLetters cannot take null.
        if(msisdn == null || msisdn.length() <= 0) {
            msisdn = "";
        }
        call.setPhoneNumber(ParseUtils.stripLetters(msisdn));
        call.setCarrier(destination);
        call.setRate(tariff);
        // Types with the lowest bit set take their length from quantity truncated to int, so 7.9
        // becomes 7. The sms and mms values fail the test (514 & 1 == 0, 2 & 1 == 0, 4 & 1 == 0)
        // and get length 1.
        if((call.getType() & 1) == 1) {
            call.setLength(Integer.valueOf(quantity.intValue()));
        } else {
            call.setLength(Integer.valueOf(1));
        }
        return call;
    }

    private DetailedUsage buildChargeRecord(Double amount, String date, String time,
                                            String destination, String msisdn,
                                            Double quantity, String tariff,
                                            String type) {
        DetailedUsage usage = new DetailedUsage();
        // Only the date is parsed, with no time applied; parseCdrDetails merges charges whose
        // timestamps compare equal. destination and msisdn are not stored on the usage.
        usage.setTimestamp(ParseUtils.parseDate(date));
        usage.setType(type);
        usage.setRate(tariff);
        usage.setPrice(Float.valueOf(amount.floatValue()));
        usage.setLength(Float.valueOf(quantity.floatValue()));
        return usage;
    }

    /**
     * Requires a non-empty session id and a checkBalance that reports updated before it requests
     * billing data.
     */
    public List<MonthBillingElement> getBillingElements(Account account)
            throws ServerErrorException, ResponseException {
        final String EXCEPTION_STR = "getBillingElements";

        if(account.getSessionId() == null ||
                account.getSessionId().length() < 1)  {
            throw new ResponseException(EXCEPTION_STR + ": " +
                    "account.getAuthToken() is null");
        }

        //Check if the session cookie is still valid
        UpdateOutcome result = checkBalance(account.getSessionId());
        if(!result.updated) {
            throw new ResponseException(EXCEPTION_STR + ": " +
                    "isAuth is false");
        }

        // Asks for 13 months of billables at detail level 1.
        String responseText = fetchResponse("https://m.yoigo.com/miyoigo-backend/mobile/monthlyBillable?detailLevel=1&months=13",account);
        try {
            JsonObject responseJson = new JsonObject(responseText);
            List<MonthBillingElement> bills = new ArrayList<MonthBillingElement>();
            JsonArray arr = responseJson.getArray("monthlyBillable");
            for(int j = 0; j < arr.length(); j++) {
                JsonObject dueBill = arr.getObject(j);
                MonthBillingElement bill = new MonthBillingElement();
                bill.setAmount((float)dueBill.getDouble("total"));
                // The first four characters give the year, and the rest gives the month, which is
                // stored as parsed, without the minus one that parseDate applies.
                String date = dueBill.getString("date"); //yyyyMM
                int year = Integer.valueOf(date.substring(0, 4));
                int month = Integer.valueOf(date.substring(4));
                bill.setYear(year);
                bill.setMonth(month);
                bill.setActive(false);
                // Each bill links to the PDF endpoint using the invoiceId of the first
                // billableInformation entry; the invoiceId is URI-encoded first. Every bill is
                // marked inactive.
                bill.setUri(Uri.parse(String.format("https://m.yoigo.com/miyoigo-backend/mobile/pdfLink?invExtId=%s",
                        Uri.encode(dueBill.getArray("billableInformation").getObject(0).getString("invoiceId")))));
                bills.add(bill);
            }
            return bills;
        } catch (JsonException ex) {
            // JSON errors, including a missing array or invoiceId, become HttpVersionException.
            throw new HttpVersionException("parseBills",ex);
        }
    }

    /**
     * Runs the same session checks as getBillingElements, then streams the PDF body into fileOut,
     * replacing any existing content. It returns true on success; every failure throws instead.
     */
    public boolean downloadBillingPdf(Account account, Uri pdfUri, File fileOut)
            throws ServerErrorException, DiskWriteException, ResponseException
    {
        final String EXCEPTION_STR = "downloadBillingPDF";

        if (account.getSessionId() == null ||
                account.getSessionId().length() < 1) {
            throw new ResponseException(EXCEPTION_STR + ": " +
                    "account.getAuthToken() is null");
        }

        //Check if the session cookie is still valid
        UpdateOutcome result = checkBalance(account.getSessionId());
        if (!result.updated) {
            throw new ResponseException(EXCEPTION_STR + ": " +
                    "isAuth is false");
        }

        String billUrl = pdfUri.toString();
        Logger.log("Downloading PDF file: " + billUrl);

        HttpResponse r = HttpRequestFactory.createGetRequest(billUrl);
        try {
            AccountDetails details = AccountDetails.fromSessionId(account.getSessionId());
            r.setRequestCookies(details);
            r.execute();

            // Only the part before '?' is used, so a redirect to the auth endpoint with any query
            // string is reported as a rejected session.
            String REDIRECT = "https://m.yoigo.com/miyoigo-backend/authMobile?username=%s&password=%s&appversion=%s&ih=%s&brd=%s&mdl=%s&osv=%s";
            // Compares against the template's address, up to its query of %s placeholders.
            if(r.isRedirect() && r.getLocation().startsWith(REDIRECT.substring(0, REDIRECT.indexOf('?')))) {
                throw new ResponseException(EXCEPTION_STR + ": " + "is redirect to auth");
            }

            if(r.getStatusCode() == 401) {
                // The body is read and the response is passed to the exception before the finally
                // block closes it.
                r.getBodyText();
                throw new ResponseException(EXCEPTION_STR + ": " + "error " + 401, r);
            }

            if(!r.isStatusOk()) {
                r.getBodyText();
                throw new HttpVersionException(EXCEPTION_STR + ": " + "error " + r.getStatusCode(), r);
            }

            InputStream stream = r.getBodyStream();
            BufferedInputStream buffer = new BufferedInputStream(stream);
            // If the file does not exist and cannot be created, the failure is reported as
            // DiskWriteException.
            if(!fileOut.exists()) {
                try {
                    fileOut.createNewFile();
                } catch(IOException ex) {
                    throw new DiskWriteException();
                }
            }

            // The FileOutputStream constructor can throw FileNotFoundException, an IOException,
            // which the outer catch reports as ServerErrorException, not DiskWriteException.
            FileOutputStream output = new FileOutputStream(fileOut);
            int readChunk = 2048;
            byte[] data = new byte[readChunk];
            try {
                while (true) {
                    // The loop copies 2048 bytes at a time until read returns -1. Read errors from
                    // the network stream and write errors to the file both become
                    // DiskWriteException.
                    int readBytes = buffer.read(data);
                    //end of stream
                    if (readBytes == -1) {
                        break;
                    }
                    output.write(data, 0, readBytes);
                }
                output.flush();
            } catch(IOException ex) {
                throw new DiskWriteException();
            } finally {
                // Each stream is closed separately and its errors are ignored, so a failure on one
                // close does not skip the others.
                if(stream != null) {
                    try {
                        stream.close();
                    } catch (Exception ex)
                    {;}
                }

                if(buffer != null) {
                    try {
                        buffer.close();
                    } catch (Exception ex)
                    {;}
                }

                if(output != null) {
                    try {
                        output.close();
                    } catch (Exception ex)
                    {;}

                }
            }
        } catch (SocketTimeoutException e) {
            throw new NotImplementedException(e);
        } catch (IOException e) {
            throw new ServerErrorException(e);
        } finally {
            r.close();
        }

        return true;
    }

    /**
     * Used to register or reset PIN in Miyoigo
     */
    public static class RegisterResult {
        public boolean success = false;
        public int status = 0;
    }

    /**
     * Needs no session. A status outside 200 to 299 returns success false with status 0, and a 2xx
     * reply reports the server's success flag and, when that is false, the server's status code.
     */
    public RegisterResult registerLine(String phoneNumber)
            throws ServerErrorException {
        RegisterResult r = new RegisterResult();
        String url = "https://m.yoigo.com/miyoigo-backend/mopen/register?numerodemovil=%s";
        url = String.format(url,Uri.encode(phoneNumber));
        HttpResponse response = HttpRequestFactory.createGetRequest(url);
        try {
            response.execute();
            if (response.getStatusCode() < 200 || response.getStatusCode() >= 300 ) {
                r.success = false;
                return r;
            }

            //Parse response
            JsonObject json = new JsonObject(response.getBodyText());
            r.success = (json.getBoolean("success"));
            if(!r.success)
                r.status = json.getInt("status");
        } catch (SocketTimeoutException e) {
            throw new NotImplementedException(e);
        } catch (IOException e) {
            throw new ServerErrorException(e);
        } catch (JsonException e) {
            throw new ServerErrorException(e);
        } finally {
            if (response != null) {
                response.close();
            }
        }

        return r;
    }

    /**
     * Follows the same flow as registerLine against the reset endpoint, with the same result
     * rules.
     */
    public RegisterResult resetPin(String phoneNumber)
            throws ServerErrorException {
        RegisterResult r = new RegisterResult();
        String url = "https://m.yoigo.com/miyoigo-backend/mopen/reset?numerodemovil=%s";
        url = String.format(url,Uri.encode(phoneNumber));
        HttpResponse response = HttpRequestFactory.createGetRequest(url);
        try {
            response.execute();
            if (response.getStatusCode() < 200 || response.getStatusCode() >= 300 ) {
                r.success = false;
                return r;
            }

            //Parse response
            JsonObject json = new JsonObject(response.getBodyText());
            r.success = (json.getBoolean("success"));
            if(!r.success)
                r.status = json.getInt("status");
        } catch (SocketTimeoutException e) {
            throw new NotImplementedException(e);
        } catch (IOException e) {
            throw new ServerErrorException(e);
        } catch (JsonException e) {
            throw new ServerErrorException(e);
        } finally {
            if (response != null) {
                response.close();
            }
        }

        return r;
    }


    /**
     * noDetails is true only when the response lacked cdrDetails. totalCost sums the charge
     * lengths, and calls and charges are the lists filled while parsing.
     */
    public static class CdrParseResult {
        public List<DetailedCall> calls;
        public List<DetailedUsage> charges;
        public float totalCost;
        public boolean noDetails = false;
    }
}
