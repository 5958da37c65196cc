/*
 * Wraps calls to one JSON-over-POST backend. Each public method builds a body naming a process
 * under "pr" and the field to sign under "ky", passes it through addSecurityData, and queues a
 * POST to the single API_URL on the queue from volleyHelper. Since every request goes to that one
 * URL, the process name alone selects the server operation. Replies arrive asynchronously and are
 * parsed by private fetch helpers, which read the "s", "m" and "r" members and hand model objects
 * to the caller's listener. On a Volley error the listener gets null for every argument, which
 * lets callers tell a failed request from a successful reply with empty lists.
 */
package net.welvivan.topup.classes;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.UUID;

import net.welvivan.topup.models.ModelApiResult;
import net.welvivan.topup.models.ModelBundle;
import net.welvivan.topup.models.ModelCard;
import net.welvivan.topup.models.ModelNumber;
import net.welvivan.topup.models.ModelTransaction;
import net.welvivan.topup.models.ModelUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiHelper {
    /**
     * Read once when the class loads: the "topup.api.url" system property if set, otherwise the
     * default. The URL is also concatenated into every hash built in addSecurityData, so changing
     * it, even just the trailing slash, changes every hash sent.
     */
    private static final String API_URL = System.getProperty("topup.api.url", "https://topup-api.example/_appstl/");
    /**
     * JSON key holding the process name. addSecurityData reads it back, so every body must set it
     * before that call.
     */
    private static final String FL_PROCESS = "pr";
    /**
     * JSON key whose value is the name of another field in the same body, and addSecurityData
     * hashes that field's value. For example, "ky":"id" makes the card or number id the signed
     * value.
     */
    private static final String FL_KEY_VALUE = "ky";

    /**
     * Posts get_user_transactions for the user's app hash under "a_h". A null user sends an empty
     * string, which still keeps the signed field present for addSecurityData.
     */
    public static void getUserTransactions(final Context ctx, ModelUser user, final TransactionListener transactionListener) {
        JSONObject body = new JSONObject();
        try {
            body.accumulate(FL_PROCESS, "get_user_transactions");
            body.accumulate("a_h", user != null ? user.getAppHash() : "");
            body.accumulate(FL_KEY_VALUE, "a_h");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Must come after the body is filled, since it reads "pr", "ky" and the field "ky" names.
        // It returns the same object with the signing fields added.
        body = addSecurityData(ctx, body);

        Logger.d(body.toString());

        // Volley delivers these callbacks on the main thread. The success path hands the response
        // to userTransactionsFetch, which calls the listener itself, while the error path reports
        // null for both arguments.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, API_URL, body, response -> {
            Logger.d("response >>> " + response.toString());
            userTransactionsFetch(response, transactionListener);
        }, error -> {
            Logger.d("error >>> " + error.toString());
            transactionListener.onResultReady(null, null);
        });
        volleyHelper.getInstance(ctx).addToRequestQueue(jsonRequest);
    }

    /**
     * Builds one ModelTransaction per element of r.transactions, reading every field as a required
     * string. A missing "r", a missing array or any missing field throws JSONException, which is
     * caught, so the list keeps only entries parsed before the failure; a bad third element yields
     * two items. With a listener it passes the list plus the status from apiResultFetch on the
     * same body and returns null; without one it returns the list.
     */
    private static ArrayList<ModelTransaction> userTransactionsFetch(JSONObject body, TransactionListener transactionListener) {
        ArrayList<ModelTransaction> modelTransactionList = new ArrayList<>();
        if (body != null && body.length() > 0) {
            try {
                JSONArray transactionsArray = body.getJSONObject("r").getJSONArray("transactions");
                if (transactionsArray != null && transactionsArray.length() > 0) {
                    for (int i = 0; i < transactionsArray.length(); i++) {
                        JSONObject transactionObject = transactionsArray.getJSONObject(i);
                        ModelTransaction modelTransaction = new ModelTransaction();
                        modelTransaction.setID(transactionObject.getString("id"));
                        modelTransaction.setPaymentID(transactionObject.getString("payment_id"));
                        modelTransaction.setNumber(transactionObject.getString("number"));
                        modelTransaction.setBundleName(transactionObject.getString("bundle_name"));
                        modelTransaction.setStatus(transactionObject.getString("status"));
                        modelTransaction.setPrice(transactionObject.getString("price"));
                        modelTransaction.setStartDate(transactionObject.getString("start_date"));
                        modelTransaction.setProcessDate(transactionObject.getString("process_date"));
                        modelTransaction.setUserExp(transactionObject.getString("user_exp"));
                        modelTransactionList.add(modelTransaction);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (transactionListener != null) {
            // The null listener makes apiResultFetch return its result object instead of
            // delivering it, so status and list reach this listener together.
            transactionListener.onResultReady(apiResultFetch(body, null), modelTransactionList);
            return null;
        } else {
            return modelTransactionList;
        }
    }

    /**
     * Same request shape as getUserTransactions, with process get_user_cards. userCardsFetch turns
     * the reply into ModelCard objects.
     */
    public static void getUserCards(final Context ctx, ModelUser user, final CardListener cardListener) {
        JSONObject body = new JSONObject();
        try {
            body.accumulate(FL_PROCESS, "get_user_cards");
            body.accumulate("a_h", user != null ? user.getAppHash() : "");
            body.accumulate(FL_KEY_VALUE, "a_h");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        body = addSecurityData(ctx, body);

        Logger.d(body.toString());

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, API_URL, body, response -> {
            Logger.d("response >>> " + response.toString());
            userCardsFetch(response, cardListener);
        }, error -> {
            Logger.d("error >>> " + error.toString());
            cardListener.onResultReady(null, null);
        });
        volleyHelper.getInstance(ctx).addToRequestQueue(jsonRequest);
    }

    /**
     * Parses r.cards into ModelCard objects, one per element, with every field required. A
     * JSONException stops the loop and keeps the cards parsed so far. apiUserFetch also calls it,
     * without a listener, and uses the returned list.
     */
    private static ArrayList<ModelCard> userCardsFetch(JSONObject body, CardListener cardListener) {
        ArrayList<ModelCard> modelCardList = new ArrayList<>();
        if (body != null && body.length() > 0) {
            try {
                JSONArray cardsArray = body.getJSONObject("r").getJSONArray("cards");
                if (cardsArray != null && cardsArray.length() > 0) {
                    for (int i = 0; i < cardsArray.length(); i++) {
                        JSONObject cardObject = cardsArray.getJSONObject(i);
                        ModelCard modelCard = new ModelCard();
                        modelCard.setID(cardObject.getString("id"));
                        modelCard.setName(cardObject.getString("card_name"));
                        modelCard.setBankName(cardObject.getString("bank_name"));
                        modelCard.setCnLast4(cardObject.getString("cn_last4"));
                        modelCard.setHolderName(cardObject.getString("holder_name"));
                        modelCard.setDate(cardObject.getString("date"));
                        modelCardList.add(modelCard);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A listener makes the method return null, so only the listener-less call from
        // apiUserFetch relies on the return value.
        if (cardListener != null) {
            cardListener.onResultReady(apiResultFetch(body, null), modelCardList);
            return null;
        } else {
            return modelCardList;
        }
    }

    /**
     * Signs the card id rather than the user hash. The reply is parsed exactly like getUserCards,
     * so the listener receives whatever cards array the response carries, or an empty list if it
     * has none.
     */
    public static void deleteUserCard(final Context ctx, ModelUser user, final String card_id, final CardListener cardListener) {
        JSONObject body = new JSONObject();
        try {
            body.accumulate(FL_PROCESS, "delete_user_card");
            body.accumulate("a_h", user != null ? user.getAppHash() : "");
            body.accumulate("id", card_id);
            body.accumulate(FL_KEY_VALUE, "id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        body = addSecurityData(ctx, body);

        Logger.d(body.toString());

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, API_URL, body, response -> {
            Logger.d("response >>> " + response.toString());
            userCardsFetch(response, cardListener);
        }, error -> {
            Logger.d("error >>> " + error.toString());
            cardListener.onResultReady(null, null);
        });
        volleyHelper.getInstance(ctx).addToRequestQueue(jsonRequest);
    }

    /**
     * Sends the full card details under the given id and signs the card number. Only the process
     * name is logged here, unlike the read-only calls that log the whole body, so the card fields
     * stay out of the log. The reply goes through userCardsFetch like the other card calls.
     */
    public static void saveUserCard(final Context ctx, ModelUser user, final String card_id, final String cc_name, final String cc_number, final String cc_expiration_date, final String cc_cvv, final String cc_holder_name, final CardListener cardListener) {
        JSONObject body = new JSONObject();
        try {
            body.accumulate(FL_PROCESS, "save_user_card");
            body.accumulate("a_h", user != null ? user.getAppHash() : "");
            body.accumulate("id", card_id);
            body.accumulate("cc_name", cc_name);
            body.accumulate("cc_number", cc_number);
            body.accumulate("cc_expiration_date", cc_expiration_date);
            body.accumulate("cc_cvv", cc_cvv);
            body.accumulate("cc_holder_name", cc_holder_name);
            body.accumulate(FL_KEY_VALUE, "cc_number");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        body = addSecurityData(ctx, body);

        Logger.d(body.optString(FL_PROCESS));

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, API_URL, body, response -> {
            Logger.d("response >>> " + response.toString());
            userCardsFetch(response, cardListener);
        }, error -> {
            Logger.d("error >>> " + error.toString());
            cardListener.onResultReady(null, null);
        });
        volleyHelper.getInstance(ctx).addToRequestQueue(jsonRequest);
    }

    /**
     * Requests get_user_numbers for the user's "a_h". Results come back through userNumbersFetch
     * as ModelNumber objects.
     */
    public static void getUserNumbers(final Context ctx, ModelUser user, final NumberListener numberListener) {
        JSONObject body = new JSONObject();
        try {
            body.accumulate(FL_PROCESS, "get_user_numbers");
            body.accumulate("a_h", user != null ? user.getAppHash() : "");
            body.accumulate(FL_KEY_VALUE, "a_h");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        body = addSecurityData(ctx, body);

        Logger.d(body.toString());

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, API_URL, body, response -> {
            Logger.d("response >>> " + response.toString());
            userNumbersFetch(response, numberListener);
        }, error -> {
            Logger.d("error >>> " + error.toString());
            numberListener.onResultReady(null, null);
        });
        volleyHelper.getInstance(ctx).addToRequestQueue(jsonRequest);
    }

    /**
     * Parses r.numbers, where id, name and number are required. operator and operator_name are set
     * only when present, so an entry without them keeps the model's defaults instead of aborting
     * the loop. Like the other fetchers, it returns null when it reports to a listener and returns
     * the list otherwise; apiUserFetch uses the latter form.
     */
    private static ArrayList<ModelNumber> userNumbersFetch(JSONObject body, NumberListener numberListener) {
        ArrayList<ModelNumber> modelNumberList = new ArrayList<>();
        if (body != null && body.length() > 0) {
            try {
                JSONArray numbersArray = body.getJSONObject("r").getJSONArray("numbers");
                if (numbersArray != null && numbersArray.length() > 0) {
                    for (int i = 0; i < numbersArray.length(); i++) {
                        JSONObject numberObject = numbersArray.getJSONObject(i);
                        ModelNumber modelNumber = new ModelNumber();
                        modelNumber.setID(numberObject.getString("id"));
                        modelNumber.setName(numberObject.getString("name"));
                        modelNumber.setNumber(numberObject.getString("number"));
                        if (numberObject.has("operator")) {
                            modelNumber.setOperatorId(numberObject.getString("operator"));
                        }
                        if (numberObject.has("operator_name")) {
                            modelNumber.setOperatorName(numberObject.getString("operator_name"));
                        }
                        modelNumberList.add(modelNumber);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (numberListener != null) {
            numberListener.onResultReady(apiResultFetch(body, null), modelNumberList);
            return null;
        } else {
            return modelNumberList;
        }
    }

    /**
     * Signs the number's id and parses the reply with userNumbersFetch, so any numbers array in
     * the response reaches the listener.
     */
    public static void deleteUserNumber(final Context ctx, ModelUser user, final String number_id, final NumberListener numberListener) {
        JSONObject body = new JSONObject();
        try {
            body.accumulate(FL_PROCESS, "delete_user_number");
            body.accumulate("a_h", user != null ? user.getAppHash() : "");
            body.accumulate("id", number_id);
            body.accumulate(FL_KEY_VALUE, "id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        body = addSecurityData(ctx, body);

        Logger.d(body.toString());

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, API_URL, body, response -> {
            Logger.d("response >>> " + response.toString());
            userNumbersFetch(response, numberListener);
        }, error -> {
            Logger.d("error >>> " + error.toString());
            numberListener.onResultReady(null, null);
        });
        volleyHelper.getInstance(ctx).addToRequestQueue(jsonRequest);
    }

    /**
     * Sends a number entry under number_id with its name, signing the phone number itself. The
     * reply is read with userNumbersFetch, as in getUserNumbers.
     */
    public static void saveUserNumber(final Context ctx, ModelUser user, final String number_id, final String name, final String number, final NumberListener numberListener) {
        JSONObject body = new JSONObject();
        try {
            body.accumulate(FL_PROCESS, "save_user_number");
            body.accumulate("a_h", user != null ? user.getAppHash() : "");
            body.accumulate("id", number_id);
            body.accumulate("name", name);
            body.accumulate("number", number);
            body.accumulate(FL_KEY_VALUE, "number");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        body = addSecurityData(ctx, body);

        Logger.d(body.toString());

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, API_URL, body, response -> {
            Logger.d("response >>> " + response.toString());
            userNumbersFetch(response, numberListener);
        }, error -> {
            Logger.d("error >>> " + error.toString());
            numberListener.onResultReady(null, null);
        });
        volleyHelper.getInstance(ctx).addToRequestQueue(jsonRequest);
    }

    /**
     * Asks for bundles for a phone number and operator, signing the number. ctx is passed on to
     * inquiryBundleFetch because that method resolves logo drawables through it.
     */
    public static void inquiryAll(final Context ctx, String number, String operator, final BundleListener bundleListener) {
        JSONObject body = new JSONObject();
        try {
            body.accumulate(FL_PROCESS, "inquiry_all");
            body.accumulate("nu", number);
            body.accumulate("op", operator);
            body.accumulate(FL_KEY_VALUE, "nu");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        body = addSecurityData(ctx, body);

        Logger.d(body.toString());

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, API_URL, body, response -> {
            Logger.d("response >>> " + response.toString());
            inquiryBundleFetch(ctx, response, bundleListener);
        }, error -> {
            Logger.d("error >>> " + error.toString());
            bundleListener.onResultReady(null, null);
        });
        volleyHelper.getInstance(ctx).addToRequestQueue(jsonRequest);
    }

    /**
     * The reply's "r" holds a "packages" array or an "operators" array. packages is checked first,
     * so if both exist the operators are ignored. Each branch maps entries to ModelBundle, then
     * the listener is called with apiResultFetch's result and whatever list was built, which is
     * empty for a null, empty or malformed body.
     */
    private static void inquiryBundleFetch(final Context ctx, JSONObject body, BundleListener bundleListener) {
        ArrayList<ModelBundle> modelBundleList = new ArrayList<>();
        if (body != null && body.length() > 0) {
            try {
                JSONObject rObj = body.getJSONObject("r");
                if (rObj.has("packages")) {
                    JSONArray bundleArray = rObj.getJSONArray("packages");
                    if (bundleArray != null && bundleArray.length() > 0) {
                        for (int i = 0; i < bundleArray.length(); i++) {
                            JSONObject bundleObject = bundleArray.getJSONObject(i);
                            ModelBundle modelBundle = new ModelBundle();
                            modelBundle.setID(bundleObject.getString("id"));
                            modelBundle.setName(bundleObject.getString("ad"));
                            modelBundle.setExp(bundleObject.getString("aciklama"));
                            modelBundle.setQuantity(bundleObject.getString("miktar"));
                            modelBundle.setOperatorId(bundleObject.getString("operator"));
                            modelBundle.setOperatorName(bundleObject.getString("kurumAdi"));
                            modelBundle.setAmount(bundleObject.getString("ccTotalAmount1"));
                            // "sira" and "tip" are read with getInt, so a non-numeric value throws
                            // and ends the loop with the bundles added so far.
                            modelBundle.setOrder(bundleObject.getInt("sira"));
                            modelBundle.setType(bundleObject.getInt("tip"));
                            modelBundle.setTypeName(bundleObject.getString("tip_adi"));
                            // Looks up a drawable named "p" plus the type, so type 3 gives "p3".
                            // getIdentifier returns 0 when no such drawable exists, so setLogo may
                            // receive 0.
                            modelBundle.setLogo(ctx.getResources().getIdentifier("p" + modelBundle.getType(), "drawable", ctx.getPackageName()));
                            modelBundleList.add(modelBundle);
                        }
                    }
                } else if (rObj.has("operators")) {
                    JSONArray bundleArray = rObj.getJSONArray("operators");
                    if (bundleArray != null && bundleArray.length() > 0) {
                        for (int i = 0; i < bundleArray.length(); i++) {
                            JSONObject bundleObject = bundleArray.getJSONObject(i);
                            ModelBundle modelBundle = new ModelBundle();
                            modelBundle.setID(bundleObject.getString("id"));
                            modelBundle.setName(bundleObject.getString("ad"));
                            // Operator entries have no separate operator field, so the operator id
                            // is fixed to "0" and the entry's own id doubles as its type.
                            modelBundle.setOperatorId("0");
                            // The drawable name is "f" plus the id, so id "12" resolves "f12", or
                            // 0 if absent. A non-numeric id then throws at setType below, and that
                            // entry is not added.
                            modelBundle.setLogo(ctx.getResources().getIdentifier("f" + modelBundle.getID(), "drawable", ctx.getPackageName()));
                            modelBundle.setType(bundleObject.getInt("id"));
                            modelBundle.setTypeName(bundleObject.getString("ad"));
                            modelBundleList.add(modelBundle);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        bundleListener.onResultReady(apiResultFetch(body, null), modelBundleList);
    }

    /**
     * Starts a payment for packageId on phoneNumber. It sends the buyer's details, the card
     * fields, a selected card id and the user hash (empty when user is null). The card number is
     * the signed field, so cc_number must be in the body or no signing fields are added.
     * apiResultFetch reads the reply for status, message, url and pid.
     */
    public static void startPayment(final Context ctx, final String user_name_surname, final String user_tckn, final String user_cell, final String user_email, final String user_city, final String user_address, final String cc_number, final String cc_expiration_date, final String cc_cvv, final String cc_holder_name, String packageId, String phoneNumber, String cardId, ModelUser user, final ResultListener resultListener) {
        JSONObject body = new JSONObject();
        try {
            body.accumulate(FL_PROCESS, "start_payment");
            body.accumulate("user_name_surname", user_name_surname);
            body.accumulate("user_tckn", user_tckn);
            body.accumulate("user_cell", user_cell);
            body.accumulate("user_email", user_email);
            body.accumulate("user_city", user_city);
            body.accumulate("user_address", user_address);
            body.accumulate("cc_number", cc_number);
            body.accumulate("cc_expiration_date", cc_expiration_date);
            body.accumulate("cc_cvv", cc_cvv);
            body.accumulate("cc_holder_name", cc_holder_name);
            body.accumulate("package_id", packageId);
            body.accumulate("phone_number", phoneNumber);
            body.accumulate("selected_card", cardId);
            body.accumulate("a_h", user != null ? user.getAppHash() : "");
            body.accumulate(FL_KEY_VALUE, "cc_number");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        body = addSecurityData(ctx, body);

        Logger.d(body.optString(FL_PROCESS));

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, API_URL, body, response -> {
            Logger.d("response >>> " + response.toString());
            apiResultFetch(response, resultListener);
        }, error -> {
            Logger.d("error >>> " + error.toString());
            resultListener.onResultReady(null);
        });
        volleyHelper.getInstance(ctx).addToRequestQueue(jsonRequest);
    }

    /**
     * Asks about the payment identified by pid, signing pid. The reply is read through
     * apiResultFetch, like startPayment's.
     */
    public static void checkPayment(final Context ctx, final String pid, final ResultListener resultListener) {
        JSONObject body = new JSONObject();
        try {
            body.accumulate(FL_PROCESS, "check_payment");
            body.accumulate("pid", pid);
            body.accumulate(FL_KEY_VALUE, "pid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        body = addSecurityData(ctx, body);

        Logger.d(body.toString());

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, API_URL, body, response -> {
            Logger.d("response >>> " + response.toString());
            apiResultFetch(response, resultListener);
        }, error -> {
            Logger.d("error >>> " + error.toString());
            resultListener.onResultReady(null);
        });
        volleyHelper.getInstance(ctx).addToRequestQueue(jsonRequest);
    }

    /**
     * Sends user_register with the given profile fields and password, signed by the e-mail.
     * apiUserFetch handles the reply and yields the user plus any numbers and cards it contains.
     */
    public static void userRegister(final Context ctx, final String user_id, final String user_name, final String user_surname, final String user_tckn, final String user_cell, final String user_email, final String user_city, final String user_address, final String user_password, final UserListener resultListener) {
        JSONObject body = new JSONObject();
        try {
            body.accumulate(FL_PROCESS, "user_register");
            body.accumulate("user_id", user_id);
            body.accumulate("user_name", user_name);
            body.accumulate("user_surname", user_surname);
            body.accumulate("user_tckn", user_tckn);
            body.accumulate("user_cell", user_cell);
            body.accumulate("user_email", user_email);
            body.accumulate("user_city", user_city);
            body.accumulate("user_address", user_address);
            body.accumulate("user_password", user_password);
            body.accumulate(FL_KEY_VALUE, "user_email");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        body = addSecurityData(ctx, body);

        Logger.d(body.optString(FL_PROCESS));

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, API_URL, body, response -> {
            Logger.d("response >>> " + response.toString());
            apiUserFetch(response, resultListener);
        }, error -> {
            Logger.d("error >>> " + error.toString());
            resultListener.onResultReady(null, null, null);
        });
        volleyHelper.getInstance(ctx).addToRequestQueue(jsonRequest);
    }

    /**
     * Logs in with an e-mail or phone identifier and a password, signing the identifier.
     * apiUserFetch turns a successful reply into a ModelUser whose app_hash is what later requests
     * send as "a_h".
     */
    public static void userLogin(final Context ctx, final String user_email_or_cell, final String user_password, final UserListener resultListener) {
        JSONObject body = new JSONObject();
        try {
            body.accumulate(FL_PROCESS, "user_login");
            body.accumulate("user_email_or_cell", user_email_or_cell);
            body.accumulate("user_password", user_password);
            body.accumulate(FL_KEY_VALUE, "user_email_or_cell");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        body = addSecurityData(ctx, body);

        Logger.d(body.optString(FL_PROCESS));

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, API_URL, body, response -> {
            Logger.d("response >>> " + response.toString());
            apiUserFetch(response, resultListener);
        }, error -> {
            Logger.d("error >>> " + error.toString());
            resultListener.onResultReady(null, null, null);
        });
        volleyHelper.getInstance(ctx).addToRequestQueue(jsonRequest);
    }

    /**
     * Sends user_check with the given "a_h" value. apiUserFetch reads the reply, so the listener
     * gets the user, numbers and cards as after a login.
     */
    public static void userCheck(final Context ctx, final String a_h, final UserListener resultListener) {
        JSONObject body = new JSONObject();
        try {
            body.accumulate(FL_PROCESS, "user_check");
            body.accumulate("a_h", a_h);
            body.accumulate(FL_KEY_VALUE, "a_h");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        body = addSecurityData(ctx, body);

        Logger.d(body.toString());

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, API_URL, body, response -> {
            Logger.d("response >>> " + response.toString());
            apiUserFetch(response, resultListener);
        }, error -> {
            Logger.d("error >>> " + error.toString());
            resultListener.onResultReady(null, null, null);
        });
        volleyHelper.getInstance(ctx).addToRequestQueue(jsonRequest);
    }

    /**
     * Sends user_forgot_password for an e-mail or phone identifier, which is also the signed
     * field. Only the status and message from apiResultFetch come back.
     */
    public static void userForgotPassword(final Context ctx, final String user_email_or_cell, final ResultListener resultListener) {
        JSONObject body = new JSONObject();
        try {
            body.accumulate(FL_PROCESS, "user_forgot_password");
            body.accumulate("user_email_or_cell", user_email_or_cell);
            body.accumulate(FL_KEY_VALUE, "user_email_or_cell");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        body = addSecurityData(ctx, body);

        Logger.d(body.toString());

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, API_URL, body, response -> {
            Logger.d("response >>> " + response.toString());
            apiResultFetch(response, resultListener);
        }, error -> {
            Logger.d("error >>> " + error.toString());
            resultListener.onResultReady(null);
        });
        volleyHelper.getInstance(ctx).addToRequestQueue(jsonRequest);
    }

    /**
     * Sends the current and new passwords with the user's hash, signing the new password. Only the
     * process name is logged.
     */
    public static void userChangePassword(final Context ctx, final ModelUser user, final String current_password, final String new_password, final ResultListener resultListener) {
        JSONObject body = new JSONObject();
        try {
            body.accumulate(FL_PROCESS, "user_change_password");
            body.accumulate("a_h", user.getAppHash());
            body.accumulate("current_password", current_password);
            body.accumulate("new_password", new_password);
            body.accumulate(FL_KEY_VALUE, "new_password");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        body = addSecurityData(ctx, body);

        Logger.d(body.optString(FL_PROCESS));

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, API_URL, body, response -> {
            Logger.d("response >>> " + response.toString());
            apiResultFetch(response, resultListener);
        }, error -> {
            Logger.d("error >>> " + error.toString());
            resultListener.onResultReady(null);
        });
        volleyHelper.getInstance(ctx).addToRequestQueue(jsonRequest);
    }

    /**
     * Reads "s" and "m" into a ModelUser first; if the success flag is false, it reports just that
     * user with null lists and stops. Otherwise it copies r.user's fields, and a missing field
     * stops the copying at that point. It then parses numbers and cards from the same body through
     * the listener-less fetchers. For a null or empty body the flag check is skipped, and the
     * listener gets a fresh ModelUser with two empty lists.
     */
    private static void apiUserFetch(JSONObject body, UserListener resultListener) {
        ModelUser user = new ModelUser();
        if (body != null && body.length() > 0) {
            if (body.has("s")) {
                try {
                    user.setSuccess(body.getBoolean("s"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (body.has("m")) {
                try {
                    user.setMessage(body.getString("m"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (!user.getSuccess()) {
                resultListener.onResultReady(user, null, null);
                return;
            }
            try {
                JSONObject rObj = body.getJSONObject("r");
                JSONObject userObj = rObj.getJSONObject("user");
                user.setName(userObj.getString("name"));
                user.setSurname(userObj.getString("surname"));
                user.setGsm(userObj.getString("gsm"));
                user.setEmail(userObj.getString("email"));
                user.setAppHash(userObj.getString("app_hash"));
                user.setTCKN(userObj.getString("billing_vn"));
                user.setBillingAddress(userObj.getString("billing_address"));
                user.setBillingCity(userObj.getString("billing_city"));
            } catch (JSONException e) {
                Logger.d("error >>> " + e.toString());
            }
        }
        // Null listeners make both helpers return their lists. Each looks under "r" on its own, so
        // a reply without "numbers" or "cards" still yields an empty list for that one.
        resultListener.onResultReady(user, userNumbersFetch(body, null), userCardsFetch(body, null));
    }

    /**
     * Builds a ModelApiResult from the top-level "s" and "m" and, when "r" exists, its optional
     * "url" and "pid". Each read is caught separately, so one bad value does not stop the others,
     * and a missing "r" only skips url and pid. With a listener it delivers the result and returns
     * null; otherwise it returns the result, which is how the list fetchers attach a status to
     * their lists.
     */
    private static ModelApiResult apiResultFetch(JSONObject body, ResultListener resultListener) {
        ModelApiResult modelApiResult = new ModelApiResult();
        if (body != null && body.length() > 0) {
            if (body.has("s")) {
                try {
                    modelApiResult.setSuccess(body.getBoolean("s"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (body.has("m")) {
                try {
                    modelApiResult.setMessage(body.getString("m"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                JSONObject rObj = body.getJSONObject("r");
                if (rObj.has("url")) {
                    try {
                        modelApiResult.setUrl(rObj.getString("url"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (rObj.has("pid")) {
                    try {
                        modelApiResult.setPid(rObj.getString("pid"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (resultListener != null) {
            resultListener.onResultReady(modelApiResult);
            return null;
        }
        return modelApiResult;
    }

    // Adds device id, a random nonce and a SHA-512 signature over the key field's value, device id, nonce, process name and endpoint
    private static JSONObject addSecurityData(Context ctx, JSONObject body) {
        // getString throws if "pr", "ky" or the field "ky" names is absent. The catch then returns
        // the body without de, ra, ha or la, because all four accumulate calls come after these
        // reads.
        try {
            String process = body.getString(FL_PROCESS);
            String keyField = body.getString(FL_KEY_VALUE);
            String keyValue = body.getString(keyField);
            String de = getDeviceID(ctx);
            // The nonce is a SHA-512 hex string of a fresh UUID, normally 128 characters, and it
            // differs on every request.
            String ra = sha512(getRandomUUID());
            // The five values are joined with no separators, so any check of this hash has to join
            // the same values in the same order. For key value "5", the input starts "5" followed
            // directly by the device id.
            String ha = sha512(keyValue + de + ra + process + API_URL);
            body.accumulate("de", de);
            body.accumulate("ra", ra);
            body.accumulate("ha", ha);
            body.accumulate("la", "tr");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }

    /**
     * Hashes the string's bytes, in the platform default charset, with SHA-512 and builds
     * lowercase hex two characters per byte, so 64 bytes give 128 characters.
     */
    private static String sha512(String base) {
        StringBuilder hexString = new StringBuilder();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            byte[] hash = digest.digest(base.getBytes());

            // Adding 256 forces a three-digit hex number, so substring(1) leaves exactly two
            // digits. For byte -1: 255+256=511, "1ff", then "ff". For byte 5: 261, "105", then
            // "05".
            for (byte hashByte : hash) {
                // two-digit lowercase hex, keeping the leading zero
                String hex = Integer.toString((hashByte & 0xff) + 256, 16).substring(1);
                hexString.append(hex);
            }

        } catch (NoSuchAlgorithmException e) {
            hexString.append(base);
        }
        return hexString.toString();
    }

    /**
     * Returns the id stored under "UN_DE_ID" in SettingPrefs. When that value is null or empty, it
     * generates a random UUID and writes it back with putString, so later calls read that value
     * instead of creating another.
     */
    private static String getDeviceID(Context ctx) {
        SettingPrefs settingPrefs = new SettingPrefs(ctx);
        String deviceUUID = settingPrefs.getString("UN_DE_ID", "");
        if (deviceUUID == null || "".equals(deviceUUID)) {
            deviceUUID = getRandomUUID();
            settingPrefs.putString("UN_DE_ID", deviceUUID);
        }
        return deviceUUID;
    }

    /**
     * Random version-4 UUID in its dashed string form. It serves both as nonce input and as a new
     * device id.
     */
    private static String getRandomUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Receives apiUserFetch's output: a ModelUser plus its numbers and cards. The lists are null
     * when the reply's success flag is false, and all three arguments are null on a request error.
     */
    public interface UserListener {
        void onResultReady(ModelUser modelUser, ArrayList<ModelNumber> modelNumberList, ArrayList<ModelCard> modelCardList);
    }

    /**
     * Receives a result and the parsed transactions; both are null only when the request itself
     * failed.
     */
    public interface TransactionListener {
        void onResultReady(ModelApiResult modelApiResult, ArrayList<ModelTransaction> modelTransactionList);
    }

    /**
     * Shared by getUserCards, deleteUserCard and saveUserCard. It gets null for both on a request
     * error, and otherwise a result and a possibly empty list.
     */
    public interface CardListener {
        void onResultReady(ModelApiResult modelApiResult, ArrayList<ModelCard> modelCardList);
    }

    /**
     * Shared by getUserNumbers, deleteUserNumber and saveUserNumber, with the same null-on-error
     * rule as CardListener.
     */
    public interface NumberListener {
        void onResultReady(ModelApiResult modelApiResult, ArrayList<ModelNumber> modelNumberList);
    }

    /**
     * Used by inquiryAll. The list holds package entries or operator entries, depending on which
     * array the reply carried.
     */
    public interface BundleListener {
        void onResultReady(ModelApiResult modelApiResult, ArrayList<ModelBundle> modelBundleList);
    }

    /**
     * Used where only the status, message and the optional url and pid matter. It receives null on
     * a request error.
     */
    public interface ResultListener {
        void onResultReady(ModelApiResult modelApiResult);
    }
}
