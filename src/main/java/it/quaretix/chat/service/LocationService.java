package it.quaretix.chat.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.widget.Toast;

import it.quaretix.utils.LogCustom;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Classe che definisce il service per la gestione del riconoscimento delle
 * coordinate tramite i Provider
 */
public class LocationService extends Service {

    private final String tag = "GPSLocationService";
    private final IBinder mBinder;
    private boolean started = false;
    private LocationManager locationManager;
    private LocationListener locationListener;
    private Location currentBestLocation = null;
    private String currentBestAddress = null;
    private String currentBestCity = null;
    private String currentBestPosition = null;
    private Double currentBestLat = null;
    private Double currentBestLon = null;
    private boolean end = false;
    /**
     * In milliseconds, 600000, to match Location.getTime differences.
     */
    private static final int TEN_MINUTES = 1000 * 60 * 10;

    /**
     * Override del costruttore di Service
     * Inizializza gli attributi
     */
    public LocationService(){
        super();
        currentBestLocation = null;
        currentBestAddress = null;
        currentBestCity = null;
        currentBestPosition = null;
        currentBestLat = null;
        currentBestLon = null;
        started = false;
        end = false;
        // The binder is built once, so every onBind returns the same instance.
        mBinder = new LocalBinder();
    }

    @Override
    public void onCreate() {
        LogCustom.i(tag, "onCreate");
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId) {
        LogCustom.i(tag, "Received start id " + startId + ": " + intent);
        return START_STICKY; // run until explicitly stopped.
    }

    /**
     * Metodo invocato al distruggersi del Service
     * Si occupa di eliminare i listener e bloccare i thread in background implementati
     */
    @Override
    public void onDestroy() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        // Also ends the retry loop of any running getAddressTask.
        end = true;
        LogCustom.i(tag,"onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Classe binder per il service
     */
    public class LocalBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }

    /**
     * Metodo che restituisce il risultato del recupero dei dati di geolocation
     * @return String
     */
    public String getAddress() {
        // Before the first successful lookup, this and the other getters return "" rather than
        // null.
        return currentBestAddress!=null?currentBestAddress:"";
    }

    /**
     * Metodo che restituisce il risultato del recupero della citta' del caso
     * @return String
     */
    public String getCity() {
        return currentBestCity!=null?currentBestCity:"";
    }

    /**
     * Metodo che restituisce il risultato del recupero dell'indirizzo
     * @return String
     */
    public String getPosition() {
        return currentBestPosition!=null?currentBestPosition:"";
    }

    /**
     * Metodo che restituisce il risultato del recupero della Latitudine
     * @return String
     */
    public String getLat() {
        return currentBestLat!=null?currentBestLat.toString():"";
    }

    /**
     * Metodo che restituisce il risultato del recupero della Longitudine
     * @return String
     */
    public String getLon() {
        return currentBestLon!=null?currentBestLon.toString(): "";
    }

    /**
     * Metodo caratteristico della classe service che permette di verificare la bonta' dei
     * Mezzi adottati dal sistema per la geolocation (Solitamente Satellite e connessione
     * telefonica/internet)
     * @return boolean esito
     */
    public boolean checkProviders(){
        boolean abilitato = false;
        String provider = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        LogCustom.d(tag,"Provider abilitati: "+provider);
        // An empty list means no location provider is enabled.
        if(!provider.equals("")){
            abilitato = true;
            LogCustom.d(tag,"Provider abilitato");
        }else
            LogCustom.d(tag,"Provider disabilitato");
        return abilitato;
    }

    /**
     * Metodo invocato per richiedere al service di monitorare i provider tramite
     * dove prelevare i dati di geolocalizzazione
     */
    public void startAcquireLocation(){
        // Only the first call registers listeners. Later calls do nothing, because started is
        // never reset.
        if(!started){
            started = true;
            locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            this.locationListener = new LocationListener() {
                /**
                 * Listener in ascolto di cambiamenti nella localizzazione
                 */
                @Override
                public void onLocationChanged(Location location) {
                    LogCustom.d(tag,"Trovata nuova Location");
                    // Only a fix judged better replaces currentBestLocation and starts a geocoding
                    // task.
                    if(isBetterLocation(location,currentBestLocation)){
                        LogCustom.d(tag,"La nuova Location è migliore delle precedenti");
                        currentBestLocation = location;
                        // tramite Task asincrono recupero l'indirizzo della nuova Location
                        new getAddressTask().execute(location);
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    LogCustom.d(tag,"onStatusChanged");
                }

                @Override
                public void onProviderEnabled(String provider) {
                    LogCustom.d(tag,"onProviderEnabled");
                }

                @Override
                public void onProviderDisabled(String provider) {
                    LogCustom.d(tag,"onProviderDisabled");
                }
            };
            // Applied to both providers: an update needs at least 3 s and 1000 m since the
            // previous one.
            long MIN_TIME_INTERVAL = 3 * 1000; // 3 seconds
            float MIN_DISTANCE = 1000; // 1000 meters
            // Registro il Listener per ricevere i cambiamenti di posizione
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_INTERVAL, MIN_DISTANCE, locationListener);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_INTERVAL, MIN_DISTANCE, locationListener);
        }
    }

    /**
     * Determina se una nuova Location è migliore rispetto a quella attuale
     * @param location - Nuova Location
     * @param currentBestLocation - Location attuale
     * @return - Ritorna true se la nuova Location è migliore della precedente.
     */
    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // In caso di una prima inizializzazione la nuova Location è migliore rispetto alla current
            return true;
        }

        // Verifica se la Location è migliore dell'attuale
        // Controllando se la nuova e' più aggiornata
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // Example: a fix 11 minutes newer gives 660000 > 600000 and wins regardless of accuracy. A
        // fix 11 minutes older always loses.
        boolean isSignificantlyNewer = timeDelta > TEN_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TEN_MINUTES;
        boolean isNewer = timeDelta > 0;

        // in caso sia necessario controllare se la Location e' significativamente
        // più aggiornata ritorna true a seconda del caso
        if (isSignificantlyNewer) {
            return true;
        // in caso sia necessario controllare se la Location e' significativamente
        // più vecchia ritorna false
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Controlla la precisione della Location
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Controlla se la Location e' uscita dallo stesso Provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());

        // Determina la miglior Location
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * Controlla se i due provider passati sono gli stessi
     */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Classe per la gestione asincrona dell'acquisizione dell'indirizzo
     */
    private class getAddressTask extends AsyncTask<android.location.Location, Void, Integer> {
        /**
         * Ruolo principale della classe, in background si occupa di recuperare l'indirizzo
         * tramite il Geocoder
         * @param location Location
         * @return Integer (1 per true, 0 per false)
         */
        @Override
        protected Integer doInBackground(android.location.Location... location) {
            String address = "";
            String city = "";
            // Retries until a non-empty city is found or the service is destroyed. A null locality
            // also ends the loop, because "".equals(null) is false, and so does no address at all.
            while ("".equals(city) && !end) {
                LogCustom.d(tag,"Cerco l'indirizzo della Location");
                // Addresses are requested in Italian.
                Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.ITALIAN);
                try {
                    List<Address> addresses = geocoder.getFromLocation(location[0].
                            getLatitude(), location[0].getLongitude(), 1);
                    if (addresses == null || addresses.isEmpty())
                        break;
                    // Only the first result is used; at most one is requested.
                    address =  addresses.get(0).getAddressLine(0);
                    city = addresses.get(0).getLocality();
                } catch (IOException e) {
                    LogCustom.e(tag,e.getMessage());
                    try {
                        // In caso di errore provo di nuovo dopo 2 secondi
                        Thread.sleep(2000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            // Updates the stored fields only for a non-empty city and an address different from
            // the stored one. Returning 1 tells onPostExecute to show the position.
            if(city!=null && !city.equals("") &&
                    (currentBestAddress == null|| (currentBestAddress!=null && !currentBestAddress.equals(address)))){
                String currentPosition= address +" "+ city;
                currentBestPosition = currentPosition;
                currentBestCity = city;
                currentBestAddress = address;
                currentBestLat = location[0].getLatitude();
                currentBestLon = location[0].getLongitude();
                return 1;
            }else{
                return 0;
            }
        }

        /**
         * Metodo invocato al termine di doInBackground, mostra la nuova posizione se aggiornata
         * @param result Integer (1 o 0)
         */
        @Override
        protected void onPostExecute(Integer result) {
            // Shows the new position only when doInBackground updated it.
            if(result==1){
                Toast.makeText(getApplicationContext(),currentBestPosition, Toast.LENGTH_SHORT).show();
            }
        }

    }

}
