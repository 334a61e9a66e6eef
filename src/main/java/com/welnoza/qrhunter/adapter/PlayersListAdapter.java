/*
 * Lists players as rows with a coloured name button, a team code and the team's money. A tap on a
 * name asks a server to release that player's freeze. The tap starts recoveryTask, which posts the
 * request off the main thread and parses the XML reply. onPostExecute then sets resultRecovery and
 * calls the single registered ResponseCallback, which recolours the tapped button. The per-row
 * fields such as UserName and TeamStatus, plus btnView and the callback, are shared by all rows
 * and overwritten on every bind or tap.
 */
package com.welnoza.qrhunter.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.welnoza.qrhunter.R;
import com.welnoza.qrhunter.item.ItemPlayersList;
import com.welnoza.qrhunter.utils.CustomSharedPre;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PlayersListAdapter extends ArrayAdapter<ItemPlayersList> {

    Context context;
    /**
     * Size of items when the adapter was built; nothing here updates it afterwards.
     */
    int listLength;
    Button btnView;
    android.view.LayoutInflater inflater;

    URL urlRecovery;
    Document docRecovery = null;
    /**
     * Outcome of the latest recovery request: 1 on success, 0 otherwise. The callback reads it to
     * pick the button colour.
     */
    int resultRecovery = 0;

    ArrayList<ItemPlayersList> list;

    /**
     * Scratch fields reused by every getView call and tap, so they hold whichever row was bound or
     * tapped last.
     */
    String UserName, UserTeamCode, UserTeamNumber, TeamStatus, UserUniqueCode;


    public PlayersListAdapter(Context context, ArrayList<ItemPlayersList> items) {
        super(context, R.layout.players_list, items);
        this.context = context;
        this.listLength = items.size();
        // list is the same ArrayList handed to super, so the click handler's list.get(position)
        // sees the same items as getItem.
        list = items;

    }

    @Override
    public View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
        inflater = (android.view.LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder itemRenderer;
        // 재활용할 View가 없는 경우에만
        // 새 resource를 인플레이션 한다.
        ItemPlayersList item = getItem(position);
        // Money arrives as a string. Double.valueOf throws NumberFormatException on non-numeric
        // text, and the value is shown truncated, so "1250.9" displays as 1250.
        double TeamHaveMoney = Double.valueOf(item.getTeamHaveMoney());
        TeamStatus = item.getTeamStatus();
        UserUniqueCode = item.getUserUniqueCode();
        UserTeamCode = item.getUserTeamCode();
        UserName = item.getUserName();
        UserTeamNumber = item.getUserTeamNumber();

        // Only a fresh row inflates the layout and looks up its widgets. A recycled row reuses the
        // ViewHolder stored in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.players_list, parent, false);
            // View의 Holder를 생성한다.
            itemRenderer = new ViewHolder();
            // widget의 reference를 구한다.
            itemRenderer.btnUserName = (Button) convertView.findViewById(R.id.btnUserName);
            itemRenderer.txtTeamCode = (TextView) convertView.findViewById(R.id.txtTeamCode);
            itemRenderer.txtTeamHaveMoney = (TextView) convertView.findViewById(R.id.txtTeamHaveMoney);

            convertView.setTag(itemRenderer);
        } else {
            itemRenderer = (ViewHolder) convertView.getTag();
        }

        try {
            // Set again on every bind; recoveryTask reads this field when it opens the connection.
            urlRecovery = new URL("http://www.qrhunt.example/qrhunter/php/qrh_user_release_freeze.php");

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        itemRenderer.btnUserName.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // position is the one this row was bound with. The tap reloads that item's status,
                // code and name into the shared fields before the new task copies the code.
                ItemPlayersList item = list.get(position);
                TeamStatus = item.getTeamStatus();
                UserUniqueCode = item.getUserUniqueCode();
                UserName = item.getUserName();

                btnView = (Button) v;
                // onPostExecute is posted to the main thread, which is still running this click
                // handler. So the callback registered just below is in place before the task
                // invokes it.
                new recoveryTask().execute();

                setOnSampleReceivedEvent(new ResponseCallback() {
                    @Override
                    public void onRespond() {
                        if(resultRecovery == 1){
                            // Blue after a successful release matches the colour getView gives
                            // status "0"; a failure paints the button red.
                            btnView.setBackgroundColor(Color.parseColor("#1084fc"));
                        }else {
                            btnView.setBackgroundColor(Color.parseColor("#d63837"));
                        }

                    }
                });


            }
        });


        // Status "0" is shown blue and every other value red; a null status would throw here.
        if (TeamStatus.equals("0")) {
            itemRenderer.btnUserName.setBackgroundColor(Color.parseColor("#1084fc"));
        } else {
            itemRenderer.btnUserName.setBackgroundColor(Color.parseColor("#d63837"));
        }

        itemRenderer.btnUserName.setText(UserName);
        itemRenderer.txtTeamCode.setText(UserTeamCode + context.getString(R.string.txtTeamCodeAdmin));
        itemRenderer.txtTeamHaveMoney.setText(String.valueOf((int) TeamHaveMoney));


        return convertView;
    }

    // View의 Holder
    private static class ViewHolder {
        Button btnUserName;
        TextView txtTeamCode;
        TextView txtTeamHaveMoney;
    }


    private class recoveryTask extends AsyncTask<Void, Void, Document> {
        // the tapped player's code, taken when the tap makes the task, before getView sets the field again
        String UserUniqueCode = PlayersListAdapter.this.UserUniqueCode;

        @Override
        protected Document doInBackground(Void... params) {
            if (isCancelled()) {
                return null;
            }
            try {
                StringBuffer buffer = new StringBuffer();
                // The body is three form fields joined with "&": SECRET_CODE and EVENT_CODE come
                // from shared preferences, and USER_UNIQUE_CODE is the copy taken when the task
                // was created.
                buffer.append("SECRET_CODE").append("=").append(CustomSharedPre.GetShared(context, "SECRET_CODE")).append("&");
                buffer.append("EVENT_CODE").append("=").append(CustomSharedPre.GetShared(context, "EVENT_CODE")).append("&");
                buffer.append("USER_UNIQUE_CODE").append("=").append(UserUniqueCode);


                HttpURLConnection conn = (HttpURLConnection) urlRecovery.openConnection();
                conn.setDefaultUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setDefaultUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");

                OutputStreamWriter outStream = new OutputStreamWriter(conn
                        .getOutputStream(), "UTF-8");
                PrintWriter writer = new PrintWriter(outStream);
                writer.write(buffer.toString());
                writer.flush();

                InputStreamReader tmp = new InputStreamReader(conn.getInputStream(), "UTF-8");
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputSource is = new InputSource(tmp);
                // An unreadable or non-XML reply raises an exception here, which the catch below
                // turns into a null result.
                docRecovery = db.parse(is);
                conn.disconnect();


            } catch (Exception e) {
                Log.e("log_tag ******", "Error in http connection SearchBook " + e.toString());
                docRecovery = null;
            }

            return docRecovery;
        }

        @Override
        protected void onPostExecute(Document result) {

            String RESULT = "failed";
            // no response document means the request failed
            if (result != null) {
                // Each FREEZE element overwrites RESULT, so the last one's RESULT text decides. A
                // RESULT element with no child text counts as "failed".
                NodeList nl = result.getElementsByTagName("FREEZE");
                for (int i = 0; i < nl.getLength(); i++) {
                    Element e = (Element) nl.item(i);
                    NodeList name = e.getElementsByTagName("RESULT");
                    Element line = (Element) name.item(0);

                    NodeList nl2 = line.getChildNodes();
                    if (nl2.item(0) != null) {
                        RESULT = nl2.item(0).getNodeValue();
                    } else {
                        RESULT = "failed";
                    }
                }
            }

            // Only the exact text "1" is success. A null document, no FREEZE element or any other
            // value gives resultRecovery 0 and a failure toast. Both paths call the callback.
            if (RESULT.equals("1")) { //정상

            resultRecovery = 1;
            mResponseCallback.onRespond();

            } else {
                resultRecovery = 0;
                Toast.makeText(context, "플레이어 상태회복에 실패했습니다. 다시 시도해주세요.", Toast.LENGTH_LONG).show();
                mResponseCallback.onRespond();

            }

        }

        @Override
        protected void onCancelled() {
        }
    }

    public interface ResponseCallback {
        public void onRespond();
    }

    /**
     * Holds one callback for the whole adapter. Each tap replaces it, so a reply recolours
     * whichever button btnView last pointed to.
     */
    public void setOnSampleReceivedEvent(ResponseCallback callback) {
        mResponseCallback = callback;
    }

    ResponseCallback mResponseCallback;

}
