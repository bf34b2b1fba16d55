/*
 * Stand-in for the Health Connect platform service ("healthconnect"), which Robolectric at SDK 35 does
 * not publish. install() registers it with Robolectric's ServiceManager, so the app's StepReader runs
 * unchanged through connect-client and the platform HealthConnectManager. It holds step records that
 * a run fills, answers the aggregate requests with their step totals, and grants the health
 * permissions that an activity asks for, as the Health Connect permission screen does when allowed.
 */
package healthconnect;

import android.app.Activity;
import android.content.AttributionSource;
import android.content.Context;
import android.content.pm.PackageManager;
import android.health.connect.AggregateRecordsResponse;
import android.health.connect.AggregateResult;
import android.health.connect.aidl.AggregateDataRequestParcel;
import android.health.connect.aidl.AggregateDataResponseParcel;
import android.health.connect.aidl.IAggregateRecordsResponseCallback;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.datatypes.StepsRecord;
import android.os.Process;
import android.os.RemoteException;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

public final class HealthConnectService {
    /** Step records by their start time; the app that wrote them is Samsung Health. */
    public static final ConcurrentSkipListMap<Instant, Long> steps = new ConcurrentSkipListMap<>();
    private static final String WRITER = "com.sec.android.app.shealth";

    public static void install() {
        ShadowServiceManager.addBinderService(Context.HEALTHCONNECT_SERVICE, IHealthConnectService.class,
                ReflectionHelpers.createDelegatingProxy(IHealthConnectService.class, new HealthConnectService()));
    }

    /** Answers the activity's last permission request: each health permission is granted, others denied. */
    public static void allowRequestedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            boolean health = permission.startsWith("android.permission.health.");
            if (health) grant(activity, permission);
            results[i] = health ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Grants a health permission that the app declares, as the user does on Health Connect's screen. */
    public static void grant(Context context, String permission) {
        context.getPackageManager().grantRuntimePermission(context.getPackageName(), permission, Process.myUserHandle());
    }

    /** Sums the records that start in the request's range; a range without records has no total. */
    public void aggregateRecords(AttributionSource caller, AggregateDataRequestParcel request, IAggregateRecordsResponseCallback callback)
            throws RemoteException {
        Map<Integer, AggregateResult<?>> results = new HashMap<>();
        Map<Instant, Long> inRange = steps.subMap(Instant.ofEpochMilli(request.getStartTime()), Instant.ofEpochMilli(request.getEndTime()));
        int stepsTotal = StepsRecord.STEPS_COUNT_TOTAL.getAggregationTypeIdentifier();
        if (!inRange.isEmpty() && Arrays.stream(request.getAggregateIds()).anyMatch(id -> id == stepsTotal)) {
            long total = inRange.values().stream().mapToLong(Long::longValue).sum();
            results.put(stepsTotal, new AggregateResult<>(total).setDataOrigins(List.of(WRITER)));
        }
        callback.onResult(new AggregateDataResponseParcel(List.of(new AggregateRecordsResponse<>(results))));
    }
}
