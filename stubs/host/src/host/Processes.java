/*
 * Host stand-in for Android's process model, which Robolectric's single process lacks: a service
 * that the manifest puts in another process (android:process) runs as in that process.
 *
 * Binding such a service starts its process (or reuses it while it lives): a pid of its own and
 * threads of its own, a main thread that creates the service and calls onCreate/onBind (and later
 * onUnbind/onDestroy), and a binder thread pool. A thread's process is an inheritable thread-local,
 * so threads that the process's code starts belong to it; Process.myPid, Process.myProcessName and
 * Application.getProcessName answer per thread. The client gets a proxy for the service's binder:
 * its transactions run on the owning process's binder threads, and binders written into a parcel
 * in one process arrive in another as such proxies (back home, as themselves). When a process
 * kills itself (Process.killProcess of its pid) it dies: its binders die and their death
 * recipients are called, clients still bound get onServiceDisconnected (the stand-in does not
 * restart the service), and the next bind starts a fresh process. The processes share one JVM:
 * statics and the Application object are common to them, and threads of a dead process are not
 * stopped (they can no longer reach any binder). The nested shadows are registered in
 * src/test/resources/robolectric.properties.
 */
package host;

import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.ShellCallback;
import java.io.FileDescriptor;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowParcel;
import org.robolectric.shadows.ShadowProcess;

public final class Processes {
    /** A process: the app's own (no name; Robolectric's pid and name) or one that a bind started. */
    static final class Proc {
        final String name;
        final int pid;
        volatile boolean alive = true;
        final ExecutorService main;
        final ExecutorService binder;
        final Map<ComponentName, Running> services = new HashMap<>();   // used on main only

        Proc(String name, int pid) {
            this.name = name;
            this.pid = pid;
            main = name == null ? null : Executors.newSingleThreadExecutor(r -> thread(r, name + " main"));
            binder = Executors.newCachedThreadPool(r -> thread(r, (name == null ? "app" : name) + " binder"));
        }

        private Thread thread(Runnable r, String threadName) {
            Thread t = new Thread(() -> {
                CURRENT.set(this);
                r.run();
            }, threadName);
            t.setDaemon(true);
            return t;
        }
    }

    /** A service created in a process, with its binder and its bound connections. */
    private static final class Running {
        final Service service;
        final Intent intent;
        final IBinder binder;
        final List<ServiceConnection> connections = new ArrayList<>();

        Running(Service service, Intent intent, IBinder binder) {
            this.service = service;
            this.intent = intent;
            this.binder = binder;
        }
    }

    private record Binding(Proc proc, ComponentName component) {}

    private static final Proc APP = new Proc(null, 0);
    private static final InheritableThreadLocal<Proc> CURRENT = new InheritableThreadLocal<>();
    private static final List<Proc> started = new ArrayList<>();
    private static final Map<ServiceConnection, Binding> bindings = new HashMap<>();
    private static int nextPid = 20_000;

    private Processes() {}

    static Proc current() {
        Proc p = CURRENT.get();
        return p != null ? p : APP;
    }

    /** Names of the started processes that are alive. */
    public static synchronized List<String> running() {
        List<String> names = new ArrayList<>();
        for (Proc p : started) names.add(p.name);
        return names;
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Binds a service of another process; null when the service runs in the app's own process. */
    static Boolean bind(Intent intent, ServiceConnection connection) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent();
        ServiceInfo info;
        try {
            info = component == null ? null : app.getPackageManager().getServiceInfo(component, 0);
        } catch (Exception e) {
            return null;
        }
        String name = info == null || info.processName == null ? null
            : info.processName.startsWith(":") ? app.getPackageName() + info.processName : info.processName;
        if (name == null || name.equals(app.getApplicationInfo().processName)) return null;
        Proc proc;
        Binding binding;
        synchronized (Processes.class) {
            proc = started.stream().filter(p -> p.name.equals(name)).findFirst().orElse(null);
            if (proc == null) started.add(proc = new Proc(name, nextPid++));
            bindings.put(connection, binding = new Binding(proc, component));
        }
        Proc in = proc;
        in.main.execute(() -> {
            Running r;
            try {
                r = in.services.get(component);
                if (r == null) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName(), true, app.getClassLoader());
                    Service service = Robolectric.buildService(type, intent).get();
                    service.onCreate();
                    in.services.put(component, r = new Running(service, intent, service.onBind(intent)));
                }
            } catch (Throwable e) {
                // A process whose service fails to start crashes.
                e.printStackTrace();
                kill(in.pid);
                return;
            }
            r.connections.add(connection);
            IBinder binder = r.binder;
            onMain(() -> {
                if (!bound(connection, binding) || !in.alive) return;
                if (binder == null) connection.onNullBinding(component);
                else connection.onServiceConnected(component, Remote.of(binder, in));
            });
        });
        return true;
    }

    private static synchronized boolean bound(ServiceConnection connection, Binding binding) {
        return bindings.get(connection) == binding;
    }

    /** Unbinds a connection that bind took; false for any other. */
    static boolean unbind(ServiceConnection connection) {
        Binding binding;
        synchronized (Processes.class) {
            binding = bindings.remove(connection);
        }
        if (binding == null) return false;
        Proc proc = binding.proc();
        try {
            proc.main.execute(() -> {
                Running r = proc.services.get(binding.component());
                if (r == null || !r.connections.remove(connection) || !r.connections.isEmpty()) return;
                // The last client left a service that was only bound: it is unbound and destroyed.
                proc.services.remove(binding.component());
                r.service.onUnbind(r.intent);
                r.service.onDestroy();
            });
        } catch (RejectedExecutionException dead) {
            // The process already died.
        }
        return true;
    }

    /** Kills a process that bind started; false for any other pid. */
    static boolean kill(int pid) {
        Proc proc;
        Map<ServiceConnection, Binding> clients = new HashMap<>();
        synchronized (Processes.class) {
            proc = started.stream().filter(p -> p.pid == pid).findFirst().orElse(null);
            if (proc == null) return false;
            proc.alive = false;
            started.remove(proc);
            bindings.forEach((connection, binding) -> {
                if (binding.proc() == proc) clients.put(connection, binding);
            });
        }
        Remote.died(proc);
        clients.forEach((connection, binding) -> onMain(() -> {
            if (bound(connection, binding)) connection.onServiceDisconnected(binding.component());
        }));
        proc.main.shutdownNow();
        proc.binder.shutdownNow();
        return true;
    }

    /** A binder as seen from other processes: calls run on its own process's binder threads. */
    static final class Remote implements IBinder {
        private static final Map<IBinder, WeakReference<Remote>> all = new WeakHashMap<>();
        final IBinder local;
        final Proc owner;
        private final List<Map.Entry<DeathRecipient, Proc>> links = new ArrayList<>();

        private Remote(IBinder local, Proc owner) {
            this.local = local;
            this.owner = owner;
        }

        static synchronized Remote of(IBinder local, Proc owner) {
            WeakReference<Remote> known = all.get(local);
            Remote r = known == null ? null : known.get();
            if (r == null) all.put(local, new WeakReference<>(r = new Remote(local, owner)));
            return r;
        }

        static void died(Proc proc) {
            List<Remote> dead = new ArrayList<>();
            synchronized (Remote.class) {
                for (WeakReference<Remote> known : all.values()) {
                    Remote r = known.get();
                    if (r != null && r.owner == proc) dead.add(r);
                }
            }
            for (Remote r : dead) {
                List<Map.Entry<DeathRecipient, Proc>> links;
                synchronized (r) {
                    links = new ArrayList<>(r.links);
                    r.links.clear();
                }
                for (Map.Entry<DeathRecipient, Proc> link : links) {
                    if (link.getValue().alive) link.getValue().binder.execute(() -> link.getKey().binderDied(r));
                }
            }
        }

        @Override
        public boolean transact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            Future<Boolean> call;
            try {
                if (!owner.alive || !current().alive) throw new DeadObjectException();
                call = owner.binder.submit(() -> local.transact(code, data, reply, flags));
            } catch (RejectedExecutionException e) {
                throw new DeadObjectException();
            }
            // A binder call is not interruptible; an interrupt is kept for afterwards.
            boolean interrupted = false;
            try {
                while (true) {
                    try {
                        return call.get(50, TimeUnit.MILLISECONDS);
                    } catch (TimeoutException e) {
                        if (!owner.alive) throw new DeadObjectException();
                    } catch (InterruptedException e) {
                        interrupted = true;
                    } catch (ExecutionException e) {
                        Throwable cause = e.getCause();
                        if (cause instanceof RemoteException) throw (RemoteException) cause;
                        if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                        if (cause instanceof Error) throw (Error) cause;
                        throw new RuntimeException(cause);
                    }
                }
            } finally {
                if (interrupted) Thread.currentThread().interrupt();
            }
        }

        @Override
        public synchronized void linkToDeath(DeathRecipient recipient, int flags) throws RemoteException {
            if (!owner.alive) throw new DeadObjectException();
            links.add(Map.entry(recipient, current()));
        }

        @Override
        public synchronized boolean unlinkToDeath(DeathRecipient recipient, int flags) {
            return links.removeIf(link -> link.getKey() == recipient);
        }

        @Override
        public boolean isBinderAlive() {
            return owner.alive;
        }

        @Override
        public boolean pingBinder() {
            return owner.alive;
        }

        @Override
        public String getInterfaceDescriptor() throws RemoteException {
            if (!owner.alive) throw new DeadObjectException();
            return local.getInterfaceDescriptor();
        }

        /** A proxy has no local interface: callers marshal through transact. */
        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return null;
        }

        @Override
        public void dump(FileDescriptor fd, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void dumpAsync(FileDescriptor fd, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void shellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err, String[] args,
                ShellCallback callback, ResultReceiver resultReceiver) {
            throw new UnsupportedOperationException();
        }
    }

    /** Process.myPid, myProcessName and killProcess per thread. */
    @Implements(android.os.Process.class)
    public static class ProcessShadow extends ShadowProcess {
        @Implementation
        protected static int myPid() {
            Proc p = current();
            return p == APP ? ShadowProcess.myPid() : p.pid;
        }

        @Implementation
        protected static String myProcessName() {
            Proc p = current();
            return p == APP ? ShadowProcess.myProcessName() : p.name;
        }

        @Implementation
        protected static void killProcess(int pid) {
            if (!kill(pid)) ShadowProcess.killProcess(pid);
        }
    }

    /** Application.getProcessName per thread (and the process's start, from ShadowProcessStart). */
    @Implements(Application.class)
    public static class ApplicationShadow extends ShadowProcessStart {
        @Implementation
        protected static String getProcessName() {
            Proc p = current();
            return p == APP ? android.app.ActivityThread.currentProcessName() : p.name;
        }
    }

    /** bindService/unbindService of a service that the manifest puts in another process. */
    @Implements(Instrumentation.class)
    public static class InstrumentationShadow extends ShadowInstrumentation {
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            Boolean bound = bind(intent, connection);
            return bound != null ? bound : super.bindService(intent, connection, flags);
        }

        @Override
        protected void unbindService(ServiceConnection connection) {
            if (!unbind(connection)) super.unbindService(connection);
        }
    }

    /** Binders crossing processes in parcels: a local binder leaves as a proxy and comes home as itself. */
    @Implements(Parcel.class)
    public static class ParcelShadow extends ShadowParcel {
        @Implementation
        protected static void nativeWriteStrongBinder(long nativePtr, IBinder binder) {
            ShadowParcel.nativeWriteStrongBinder(nativePtr, binder instanceof Binder ? Remote.of(binder, current()) : binder);
        }

        @Implementation
        protected static IBinder nativeReadStrongBinder(long nativePtr) {
            IBinder binder = ShadowParcel.nativeReadStrongBinder(nativePtr);
            return binder instanceof Remote && ((Remote) binder).owner == current() ? ((Remote) binder).local : binder;
        }
    }
}
