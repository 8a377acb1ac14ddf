/*
 * Sends a JSON payload to an external template evaluator and returns the JSON array it answers
 * with. The payload is serialized with Gson, posted as UTF-8 over HTTP to the URL stored under
 * "template_evaluator" in Assessment2ServiceConfig, and the whole response body is read and then
 * parsed. Every failure along the way is logged and surfaced as one AssessmentException.
 */
package edu.cmu.oli.question;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

public class ExpressionEvalUtil {
    private static final Logger log = Logger.getLogger(ExpressionEvalUtil.class);

    public static JsonArray templateService(JsonElement scriptAstJson) throws AssessmentException {

        byte[] buf = new byte[0];
        // Gson turns the element tree back into compact JSON text, which is both logged and sent.
        String data = (new Gson()).toJson(scriptAstJson);
        log.debug("Payload to template question eval engine utf8 \n" + data);
        byte[] rb = data.getBytes(StandardCharsets.UTF_8); //accepted utf8 bytes
        HttpURLConnection conn = null;
        try {
            Assessment2ServiceConfig config = Assessment2ServiceConfig.getInstance();
            URL url = new URL(config.getConfig().get("template_evaluator").getAsString());
            conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The length is the UTF-8 byte count, not the character count, so multi-byte
            // characters are measured correctly.
            conn.setRequestProperty("Content-Length", Integer.toString(rb.length));
            conn.setUseCaches(false);
            // Output must be enabled before getOutputStream is called, or the request body cannot
            // be written.
            conn.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());

            wr.write(rb);
            wr.flush();
            wr.close();
            InputStream is = conn.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuilder response = new StringBuilder();
            while ((line = rd.readLine()) != null) {
                response.append(line);
                // readLine strips line terminators, so a carriage return is put back to keep lines
                // apart; the JSON parser treats it as whitespace.
                response.append('\r');
            }
            rd.close();
            log.debug("Response from template question eval engine utf8 \n" + response);

            // A response that parses to anything other than an array fails this cast, and that
            // failure is wrapped like any other.
            return (JsonArray) new JsonParser().parse(response.toString());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new AssessmentException(e.getLocalizedMessage(), e);
        } finally {
            // conn is still null if the failure came before openConnection.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

}
