/*
 * Runs at launch and decides whether the app goes straight to MainActivity or first checks a
 * configured server. With no server URL saved it opens MainActivity at once. Otherwise it goes
 * through a location-permission check on newer API levels, then a Wi-Fi and internet check, then a
 * test request to the server. If the server answers, the activity re-sends the IDs of orders still
 * unconfirmed locally and marks the ones the server returns as confirmed. Each failure shows a
 * dialog that continues to MainActivity or closes the app. Settings are read from the
 * "draraViaPreferences" SharedPreferences, and five taps on the logo open ConfigurationActivity.
 */
package com.draravia;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import dao.orderRepository;

import helper.NotificationApp;

import java.util.ArrayList;

import model.Order;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.RequestVolley;
import server.SingletonVolley;
import server.VolleyCallback;

public class SplashActivity extends AppCompatActivity {

    /**
     * Counts logo taps since the last onCreate; the fifth tap opens ConfigurationActivity.
     */
    private int clickCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        clickCount = 0;

        //CASO O APARELHO SEJA ACIMA DA VERSÃO 26 PELA API É NECESSÁRIO PERMISSÃO DE LOCALIZAÇÃO PARA BUSCAR A REDE WIFI
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O){
            //verificar permissão localização
            if(checkLocationPermission()){
                // When permission is missing, checkLocationPermission only starts the request and
                // returns false, so the flow resumes later in onRequestPermissionsResult.
                checkWifi();
            }
        }
        else {
            checkWifi();
        }


    }

    private void checkWifi(){
        //caso já exista a configuração do servidor, verifica se a conexão de internet está ativa
        String URL = recoverURl();
        // With no saved URL there is no server to test, so no network check runs and MainActivity
        // opens directly.
        if(URL != null && !URL.isEmpty()) {
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Both must hold: the Wi-Fi link itself is connected and there is an active network
            // that is available and connected.
            if (mWifi.isConnected() && checkInternetConnection()) {
                //Conexão Wifi está ativa
                checkConnection();
            } else {
                //alertar usuário sobre aparelho sem wifi configurado
                alertWifiNotConnected();

            }
        }else{
            startMainActivity();
        }
    }

    /**
     * Yes continues to MainActivity without Wi-Fi; No finishes the splash and leaves the app.
     */
    private void alertWifiNotConnected(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle(getString(R.string.wifi_not_connected));
        builder
                .setMessage(getString(R.string.continue_without_wifi));
        // Not cancelable, so the user must pick a button; dismissing it any other way would leave
        // the splash open with no next step.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.yes_activity),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                startMainActivity();
            }
        });
        builder.setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                finish();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void alertErrorConServer(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle(getString(R.string.not_connected_server));
        builder
                .setMessage(String.format(getString(R.string.check_configurations_server),recoverIPServer()));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                startMainActivity();
            }
        });


        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void checkConnection(){
        // Tests the server with the version-adjusted URL plus the query testConnection=1.
        RequestVolley request = new RequestVolley(recoverURl()+"?testConnection=1");
        SingletonVolley.getInstance(this).addToRequestQueue(request.getRequest(new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result) {
                // Boolean.valueOf is true only for the text "true" in any letter case, so a body
                // of "1" or "ok" counts as a failed test, the same as a request error.
                checkWifiSupported(Boolean.valueOf(result));
            }

            @Override
            public void onErrorResponse() {
                checkWifiSupported(false);
            }
        }));
    }

    private void checkWifiSupported(boolean check){
        //verificar se o servidor respondeu ao teste de conexão
        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // WifiManager reports the SSID wrapped in double quotes, for example "\"Loja\"". Stripping
        // them gives Loja, which can match the plain names stored in preferences.
        String connectedWifi = manager.getConnectionInfo().getSSID().replace("\"", "");
        String wifis = recoverWifiSupported();
        // An empty preference splits to a one-element array holding "".
        String wifiArray[] = wifis.split(";");


        if(check){
            //servidor local está respondendo, buscar pedidos confirmados
            getConfirmedOrders();

        }else {

            // The server did not answer. If the phone is on a network outside the saved list, the
            // dialog shows which networks are supported; if it is on a listed network, the server
            // settings are blamed instead.
            if (!checkWifiIsSupported(connectedWifi, wifiArray)) {
                //Wifi não suportado
                alertWifiSupported(wifis);
            } else {
                //alertar usuário para verificar configuração do Servidor
                alertErrorConServer();

            }
        }

    }

    /**
     * Shows the supported SSIDs joined by " ou ", for example "A;B" becomes "A ou B". An empty
     * setting shows "- Não informado -". OK always continues to MainActivity.
     */
    private void alertWifiSupported(String wifis){
        String wifiArray[] = wifis.split(";");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle(getString(R.string.attention));

        if(!wifis.isEmpty()) {
            builder.setMessage(String.format(getString(R.string.list_wifi_supported), TextUtils.join(" ou ", wifiArray)));
        }else{
            builder.setMessage(String.format(getString(R.string.list_wifi_supported), "- Não informado -"));
        }
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                startMainActivity();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns the raw "url" preference, or null when it was never saved.
     */
    private String recoverIPServer(){
        SharedPreferences prefs = this.getSharedPreferences(
                "draraViaPreferences", Context.MODE_PRIVATE);
        return prefs.getString("url",null);
    }

    /**
     * The match is exact and case-sensitive.
     */
    private boolean checkWifiIsSupported(String connectedWifi, String[] wifis){
        // verificar se o nome do Wifi Conectado corresponde a algum wifi suportado
        for (int i = 0; i < wifis.length; i++) {
            if(connectedWifi.equals(wifis[i])){
                return true;
            }
        }

        return false;

    }

    private String recoverWifiSupported(){
        //recuperar os nomes (SSID) dos wifis suportados separados por ponto e vírgula
        SharedPreferences prefs = this.getSharedPreferences(
                "draraViaPreferences", Context.MODE_PRIVATE);
        // Defaults to "" when nothing has been saved.
        return prefs.getString("wifi_supported","");
    }

    private void startMainActivity(){
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        // Finishing the splash keeps Back from returning to it.
        finish();
    }

    public void clickLogo(View view){
        // Taps 2, 3 and 4 show toasts counting down "três", "dois", "um". Tap 1 shows nothing, and
        // tap 5 opens the configuration screen.
        clickCount++;
        if(clickCount == 5){
            //acesso a configuração
            startConfigurationActivity();
        }else{
            if(clickCount > 1){
                Toast.makeText(this, "Você está a " + numeroExtenso(5 - clickCount) +" passos para acessar as configurações", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void startConfigurationActivity(){
        Intent i = new Intent(this, ConfigurationActivity.class);
        startActivity(i);
        finish();
    }

    private String recoverURl(){
        SharedPreferences prefs = this.getSharedPreferences(
                "draraViaPreferences", Context.MODE_PRIVATE);
        String URL = prefs.getString("url", null);

        if(URL == null){
            return URL;
        }else{

            try {
                PackageInfo info = getPackageManager().
                        getPackageInfo(getPackageName(), 0);
                String version = info.versionName;
                // The dot is escaped because split takes a regular expression.
                String versionArray[] = version.split("\\.");

                if (Integer.parseInt(versionArray[0]) >= 11) {
                    //GERAR NOVA URL A PARTIR DA VERSÃO
                    //remover ultimo carectere da URL para adicionar a versão ao fim da URL
                    String sub = URL.substring(0, URL.length() - 1);
                    URL = sub + versionArray[0] + "/";
                }
            }catch(PackageManager.NameNotFoundException e){
                // If the package lookup fails, the stored URL is returned unchanged.
                e.printStackTrace();
            }
        }
        return URL;
    }

    /**
     * Posts the comma-separated unconfirmed IDs. Each "ID_VENDA" in the returned array is marked
     * confirmed locally. A JSON error still opens MainActivity, keeping any rows already marked. A
     * request error shows a notification and still opens MainActivity.
     */
    private void getConfirmedOrders(){

        RequestVolley request = new RequestVolley(recoverURl());
        SingletonVolley queue = SingletonVolley.getInstance(this);

        // This is null when no order is unconfirmed, and then no request is sent.
        String IDVenda = unconfirmedOrders();

        // Connectivity is checked again because time may have passed since checkWifi, while the
        // server test ran.
        if(IDVenda != null && checkInternetConnection()) {
            queue.addToRequestQueue(request.postRequest(IDVenda,"orders","confirmedOrders", new VolleyCallback() {
                @Override
                public void onSuccessResponse(String result) {
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        for(int i=0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // Only the returned IDs are marked; any other order keeps confirmed =
                            // 0, so unconfirmedOrders picks it up again on the next launch.
                            updateConfirmedOrders(jsonObject.getString("ID_VENDA"));
                        }

                        startMainActivity();

                    } catch (JSONException e) {
                        startMainActivity();
                        e.printStackTrace();

                    }

                }

                @Override
                public void onErrorResponse() {
                    //falha na conexão
                    showNotification();
                    startMainActivity();
                }
            }));

        }else{
            startMainActivity();
        }

    }

    /**
     * Called only when the confirmation request fails, before MainActivity opens.
     */
    private void showNotification(){
        NotificationApp notification = new NotificationApp();
        notification.notify(this);
    }

    /**
     * Joins the IDs of orders with confirmed = 0 using ", ", for example IDs 4, 7 and 9 give "4,
     * 7, 9". It returns null, not "", when there are none.
     */
    private String unconfirmedOrders() {
        //recuperar os IDs das comandas ainda não confirmados e reenviar ao servidor
        orderRepository repositoryOrder = new orderRepository(this);
        ArrayList<Order> orders = repositoryOrder.select(new String[]{"*"}, "confirmed = ?", new String[]{"0"}, null, null, null, null);

        String orderIds = "";

        if(orders.size() > 0) {
            for (int i = 0; i < orders.size(); i++) {
                orderIds += orders.get(i).getOrderId();

                if(i != orders.size() - 1){
                    orderIds += ", ";
                }
            }

            return orderIds;
        }

        return null;
    }

    /**
     * Passes the order ID as the filter and "1", the opposite of the "0" that unconfirmedOrders
     * selects on.
     */
    private void updateConfirmedOrders(String orderId){
        orderRepository repositoryOrder = new orderRepository(this);
        repositoryOrder.updateOrderConfirmed("orderId = ?",new String[]{orderId},"1");
    }

    // VERIFICAR SE O CELULAR ESTÁ CONECTADO À INTERNET **********************************
    private boolean checkInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and the first test catches
        // that before the other two calls.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected();

    }

    /**
     * This request code ties the result in onRequestPermissionsResult back to the location
     * request.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    public boolean checkLocationPermission()
    {
        String permission = Manifest.permission.ACCESS_FINE_LOCATION;
        int res = ContextCompat.checkSelfPermission(this, permission);
        if(res == PackageManager.PERMISSION_GRANTED){
            return true;
        }else{
            // The request is asynchronous; the user's answer arrives later in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{permission}, MY_PERMISSIONS_REQUEST_LOCATION);
            return false;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // checkWifi runs whether the permission was granted or refused; grantResults is
                // not read.
                checkWifi();

            }
        }
    }

    /**
     * Gives the Portuguese word for 1 to 4 and "" for any other value; clickLogo only passes 3, 2
     * or 1.
     */
    public String numeroExtenso(int num){
        if(num == 1){
            return "um";
        }
        if(num == 2){
            return "dois";
        }
        if(num == 3){
            return "três";
        }
        if(num == 4){
            return "quatro";
        }

        return "";
    }

}
