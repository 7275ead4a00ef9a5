package ar.com.raltarex.activities.permission;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import android.support.v7.recyclerview.R;
import ar.com.raltarex.activities.BaseActivity;

/**
 * Activity que permite pedir permisos de manera centralizada
 */
public abstract class PermissionActivity extends BaseActivity {

    /**
     * Request code that onRequestPermissionsResult matches to recognise replies to this class's
     * own requests.
     */
    private static final int REQUEST_DEFAULT = 1001;

    /**
     * The permission currently being requested.
     */
    private DexPermission currentPermission;

    private AlertDialog permissionDialog;

    /**
     * Set while the system permission dialog is open. It blocks new requests until a result
     * arrives and survives recreation through the saved state.
     */
    private boolean awaitingResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            awaitingResult = savedInstanceState.getBoolean("WAITING_FOR_PERMISSION");

            if (savedInstanceState.containsKey("CURRENT_PERMISSION")) {
                currentPermission = savedInstanceState.getParcelable("CURRENT_PERMISSION");
                // A request restored from saved state is replayed in onResume rather than in
                // onCreate.
                pendingRequest = true;
            }
        }
    }

    /**
     * True when a request restored from saved state still has to be replayed.
     */
    boolean pendingRequest;

    @Override
    protected void onResume() {
        super.onResume();

        // Completo un pedido de permiso que estaba en progreso.
        if (pendingRequest && currentPermission != null) {
            // requestPermission returns at once if awaitingResult was restored as true, so an
            // in-flight system dialog is not asked for twice.
            requestPermission(currentPermission);
            pendingRequest = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        /*
         * Guardo cualquier pedido de permiso que se este ejecutando.
         */
        outState.putParcelable("CURRENT_PERMISSION", currentPermission);
        outState.putBoolean("WAITING_FOR_PERMISSION", awaitingResult);
    }

    /**
     * si el permiso ya fue concedido, llama de inmediato a
     * {@link #onPermissionResult(String, boolean)} con 'true'.
     */
    protected void ensurePermission(DexPermission permission) {
        // A permission with the same name as the one already in progress is ignored, so repeated
        // calls do not stack requests.
        if (!isCurrentPermission(permission)) {
            requestPermission(permission);
        }
    }

    /**
     * Pide el permiso al usuario, mostrando antes una explicacion si hace falta.
     */
    @SuppressLint("NewApi")
    private void requestPermission(DexPermission permission) {

        /*
         * no hago nada mientras espero una respuesta de aceptacion o rechaza de permiso.
         */
        if (awaitingResult) {
            return;
        }

        // Recorded before the branches below because completePermission and the result callback
        // both read this field.
        this.currentPermission = permission;

        if (isPermissionGranted(permission.getName())) {
            // An already granted permission is reported right away through onPermissionResult,
            // without any dialog.
            completePermission(true);
        }

        /*
         * Si se ve que es necesaria la explicacion para poder mostrar el permiso podemos mostrar
         * una explicacion.
         */
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.getName())) {
            showRationaleDialog(permission);

        }
        /*
         * Pido el permiso
         */
        else {
            requestPermissions(new String[]{permission.getName()}, REQUEST_DEFAULT);
            // Set only after requestPermissions is called. The rationale branch above sets it when
            // its OK button requests the permission.
            awaitingResult = true;
        }
    }

    private boolean isCurrentPermission(DexPermission permission) {
        // Permissions are compared by name only.
        return currentPermission != null && currentPermission.getName().equals(permission.getName());
    }

    private boolean isCurrentMandatory() {
        return currentPermission != null && currentPermission.isMandatory();
    }

    /**
     * Muestra al usuario una explicacion de por que necesitamos que el acepte un permiso
     * determinado.
     */
    private void showRationaleDialog(DexPermission permission) {
        // Any previous rationale dialog is dismissed first so that only one is shown at a time.
        if (permissionDialog != null) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }

        AlertDialog.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, R.style.PermissionDialogTheme);
        } else {
            builder = new AlertDialog.Builder(this);
        }

        if (permission.getTitleRes() != 0) {
            builder.setTitle(permission.getTitleRes());
        }

        if (permission.getMessageRes() != 0) {
            builder.setMessage(permission.getMessageRes());
        }
        else {
            // When no message resource is set, the default text is filled in with the raw
            // permission name.
            builder.setMessage(getString(R.string.permission_rationale_default, permission.getName()));
        }

        builder.setPositiveButton(R.string.permission_rationale_dialog_ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // After the explanation the permission is requested from the system.
                requestPermissions(new String[]{permission.getName()}, REQUEST_DEFAULT);
                awaitingResult = true;

                dialog.dismiss();
            }
        })
                .setCancelable(!permission.isMandatory())
                // A cancelled rationale (back or a tap outside) reports the permission as denied.
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        completePermission(false);
                    }
                });

        permissionDialog = builder.create();
        permissionDialog.show();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Cleared before the checks so that re-requesting a mandatory permission below is not
        // blocked.
        awaitingResult = false;

        /*
         * Se recibio respuesta al pedido de permiso estandar.
         */
        if (requestCode == REQUEST_DEFAULT && currentPermission != null) {
            /*
             * El permiso fue concedido, puedo completar pedido.
             */
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                completePermission(true);
            } else {
                if (isCurrentMandatory() && ActivityCompat.shouldShowRequestPermissionRationale(this, currentPermission.getName())) {
                    // A denied mandatory permission is explained and requested again, unless the
                    // user chose not to be asked again.
                    requestPermission(currentPermission);
                }
                else {
                    completePermission(false);
                }
            }
        }
    }

    /**
     * Chequea si una determinada permission es concedida o no.
     */
    public boolean isPermissionGranted(String permissionName) {
        // Before Android M, and for an empty name, the permission is always treated as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M // Antes de marshmallow los permisos ya venian concedidos.
                || TextUtils.isEmpty(permissionName)
                || ContextCompat.checkSelfPermission(this, permissionName) == PackageManager.PERMISSION_GRANTED;
    }


    /*
     * completa todo lo necesario despues de conseguir un permiso.
     */
    void completePermission(boolean isGranted) {
        if (currentPermission == null) {
            return;
        }

        // Cleared before the subclass is notified, so a new request started inside the callback
        // keeps its own currentPermission.
        String permissionName = currentPermission.getName();
        currentPermission = null;
        onPermissionResult(permissionName, isGranted);
    }

    /**
     * Llamado cuando un permiso es aceptado o rechazado por el usuario, tambien cuando se puede usar uno previamente otorgado.
     *
     * @param accepted true si el pedido de permiso es aprobado.
     */
    protected void onPermissionResult(String permissionName, boolean accepted) {

    }

}
