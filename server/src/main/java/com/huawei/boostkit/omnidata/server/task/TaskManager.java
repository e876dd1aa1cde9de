/*
 * Keeps a single process-wide registry of tasks keyed by a random UUID string. Each entry holds
 * the task's page producer, creation time, last fetching thread, timed-out flag and group id.
 * createTask registers a READ producer, getPageProducer hands it out and records the calling
 * thread, and deleteTask or deleteTasksInGroup remove entries and close their producers. A
 * one-thread scheduler, started by the constructor, periodically interrupts the recorded threads
 * of tasks older than the timeout and logs a status report. Counters track created, timed-out,
 * deleted and running tasks, and isTaskLimitReached compares the registry size with the configured
 * threshold.
 */
package com.huawei.boostkit.omnidata.server.task;

import com.huawei.boostkit.omnidata.model.TaskSource;
import com.huawei.boostkit.omnidata.server.OmniDataType;
import com.huawei.boostkit.omnidata.server.context.ServerContext;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task manager
 */
public class TaskManager {
    private static final Logger log = LoggerFactory.getLogger(TaskManager.class);

    private static final OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();

    /**
     * Divisor that turns byte counts into whole megabytes in the status report.
     */
    private static final long BYTES_PER_MB = 1024 * 1024;

    private static final long LIMIT_LOG_INTERVAL_MS = 10 * 1000;

    /**
     * Both periods are read once at class initialization and used as milliseconds, being compared
     * with currentTimeMillis differences and scheduled in MILLISECONDS.
     */
    private static final long taskTimeoutPeriod = ServerContext.getConfig().getTaskTimeoutPeriod();

    private static final long taskLogPeriod = ServerContext.getConfig().getTaskLogPeriod();

    private static final Runtime runtime = Runtime.getRuntime();

    /**
     * Zero so the first time the limit is reached it is logged immediately.
     */
    private static long lastLimitLogTime = 0;

    /**
     * thread and timedOut are volatile because request threads write them and the scheduler thread
     * reads them, or the reverse.
     */
    private class TaskEntry {
        private PageProducer producer;
        private long createTime;
        private volatile Thread thread;
        private volatile boolean timedOut;
        private String groupId;

        private TaskEntry(PageProducer producer) {
            this.producer = producer;
            // Timeout is measured from creation, not from the last page fetch.
            this.createTime = System.currentTimeMillis();
        }

        private void setThread(Thread thread) {
            this.thread = thread;
        }

        private Thread getThread() {
            return thread;
        }

        private void setTimedOut(boolean timedOut) {
            this.timedOut = timedOut;
        }

        private boolean isTimedOut() {
            return timedOut;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public String getGroupId() {
            return groupId;
        }
    }

    /**
     * Created eagerly, so loading the class starts the scheduler.
     */
    private static final TaskManager instance = new TaskManager();

    private final Map<String, TaskEntry> tasks;

    /**
     * Changed only by taskStarted and taskFinished, independent of how many tasks are registered.
     */
    private final AtomicLong runningTasks;

    private final AtomicLong createdTasks;

    private final AtomicLong timeoutTasks;

    private final AtomicLong deletedTasks;

    private TaskManager() {
        tasks = new ConcurrentHashMap<>();
        runningTasks = new AtomicLong(0);
        createdTasks = new AtomicLong(0);
        timeoutTasks = new AtomicLong(0);
        deletedTasks =  new AtomicLong(0);

        // The log period must not exceed the timeout and must divide it evenly; otherwise the
        // timeout is used. With timeout 300000, a log period of 60000 is kept, while 70000 leaves
        // remainder 20000 and becomes 300000.
        long taskLogOutputTime = taskLogPeriod;
        if (taskLogPeriod > taskTimeoutPeriod || taskTimeoutPeriod % taskLogPeriod != 0) {
            log.info("The value of task.log.period is incorrect");
            taskLogOutputTime = taskTimeoutPeriod;
            log.info("set task.log.period value to task.timeout.period value");
        }
        ScheduledThreadPoolExecutor taskExecutor = new ScheduledThreadPoolExecutor(1);
        // Initial delay 0, so the first report runs at once, then at a fixed rate.
        taskExecutor.scheduleAtFixedRate(this::logStatistics, 0,
                taskLogOutputTime, TimeUnit.MILLISECONDS);
    }

    /**
     * Timeout checks ride on the log schedule, so a task is interrupted up to one log period after
     * its timeout passes.
     */
    private void logStatistics() {
        if (!tasks.isEmpty()) {
            interruptTimeoutTasks();
        }
        log.info(buildStatusReport());
    }

    private void interruptTimeoutTasks() {
        long currentTime = System.currentTimeMillis();
        for (Map.Entry<String, TaskEntry> taskEntry : tasks.entrySet()) {
            TaskEntry entry = taskEntry.getValue();
            if (entry == null) {
                return;
            }

            // For example, with timeout 300000 a task whose passed time is 300001 ms is
            // interrupted. Only tasks whose producer was fetched have a thread, and the entry
            // stays registered so deleteTask later counts it as timed out.
            long passedTime = currentTime - entry.createTime;
            if (passedTime > taskTimeoutPeriod) {
                if (entry.getThread() != null) {
                    log.info("Interrupt timeout task {}, passed time {}", taskEntry.getKey(), passedTime);
                    entry.getThread().interrupt();
                    entry.setTimedOut(true);
                }
            }
        }
    }


    private String buildStatusReport() {
        double processCpuLoad;
        double systemCpuLoad;
        // The extended bean gives process and system CPU load fractions; otherwise both fields
        // fall back to the system load average.
        if (osBean instanceof com.sun.management.OperatingSystemMXBean) {
            processCpuLoad = ((com.sun.management.OperatingSystemMXBean) osBean).getProcessCpuLoad();
            systemCpuLoad = ((com.sun.management.OperatingSystemMXBean) osBean).getSystemCpuLoad();
        } else {
            processCpuLoad = osBean.getSystemLoadAverage();
            systemCpuLoad = osBean.getSystemLoadAverage();
        }
        int coreCount = osBean.getAvailableProcessors();

        long maxMemory = runtime.maxMemory() / BYTES_PER_MB;
        // Used heap is total minus free, truncated to whole megabytes by integer division.
        long usedMemory = (runtime.totalMemory() - runtime.freeMemory()) / BYTES_PER_MB;
        return String.format(Locale.ENGLISH, "Task queue(running %d, queued %d, threshold %d), "
                + "Task statistics(created %d, timeout %d, deleted %d) "
                + "Memory(used %d, max %d MB), "
                + "Cpu usage rate(process %.2f, system %.2f, core num %d).",
                runningTasks.get(), getTaskCount(), ServerContext.getTaskQueueThreshold(),
                createdTasks.get(), timeoutTasks.get(), deletedTasks.get(),
                usedMemory, maxMemory,
                processCpuLoad, systemCpuLoad, coreCount);
    }

    public static TaskManager getInstance() {
        return instance;
    }

    public String createTask(TaskSource source) {
        // Task ids are random UUID strings.
        String taskId = String.valueOf(UUID.randomUUID());
        PageProducer producer = PageProducerFactory.create(OmniDataType.READ, source);
        TaskEntry taskEntry = new TaskEntry(producer);
        taskEntry.setGroupId(source.getGroupId());
        tasks.put(taskId, taskEntry);
        createdTasks.getAndIncrement();
        log.debug("Create task {}", taskId);
        return taskId;
    }

    public void deleteTask(String taskId) {
        // Removing first means, with a concurrent map, only one caller gets the entry and closes
        // its producer; an unknown id does nothing.
        TaskEntry taskEntry = tasks.remove(taskId);
        if (taskEntry != null) {
            taskEntry.producer.close();
            // Each removed task is counted in exactly one of the timeout or deleted counters,
            // chosen by the flag the scheduler set.
            if (taskEntry.isTimedOut()) {
                timeoutTasks.getAndIncrement();
                log.info("Clean timeout task {}", taskId);
            } else {
                deletedTasks.getAndIncrement();
                log.debug("Delete task {}", taskId);
            }
        }
    }

    public void deleteTasksInGroup(String groupId) {
        // Walks the concurrent map with its iterator, whose remove drops the current entry. Tasks
        // removed here are not added to the deleted or timeout counters.
        Iterator<Map.Entry<String, TaskEntry>> entryIterator = tasks.entrySet().iterator();

        while (entryIterator.hasNext()) {
            TaskEntry entry = entryIterator.next().getValue();
            if (groupId.equals(entry.getGroupId())) {
                entryIterator.remove();
                // The last fetching thread may outlive the task, or be this very thread.
                if (entry.getThread() != null && entry.getThread().isAlive() && entry.getThread() != Thread.currentThread()) {
                    entry.getThread().interrupt();
                }
                entry.producer.close();
                log.info("force delete tasks in group {}", groupId);
            }
        }
    }

    /**
     * Records the caller as the task's thread so timeout and group deletion can interrupt it; the
     * most recent caller wins.
     */
    public Optional<PageProducer> getPageProducer(String taskId) {
        TaskEntry taskEntry = tasks.get(taskId);
        if (taskEntry == null) {
            return Optional.empty();
        }
        taskEntry.setThread(Thread.currentThread());
        return Optional.of(taskEntry.producer);
    }

    public int getTaskCount() {
        return tasks.size();
    }

    public void taskStarted() {
        runningTasks.incrementAndGet();
    }

    public void taskFinished() {
        runningTasks.decrementAndGet();
    }

    public boolean isTaskLimitReached() {
        // Reaching the threshold exactly counts as the limit, so with threshold 100 and 100 tasks
        // registered this returns true.
        if (getTaskCount() >= ServerContext.getTaskQueueThreshold()) {
            if (log.isInfoEnabled() && System.currentTimeMillis() - lastLimitLogTime >= LIMIT_LOG_INTERVAL_MS) {
                lastLimitLogTime = System.currentTimeMillis();
                // Log the limiting report at most once per interval
                log.info("Task limiting: {}", instance.buildStatusReport());
            }
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // Returns the same status report the scheduler logs.
        return buildStatusReport();
    }
}
