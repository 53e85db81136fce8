/*
 * Holds one object under a string key through a weak reference, so the entry does not keep the
 * object alive, and records when it was created and last read. Idle time is measured from the last
 * read, and get() refreshes that time only while the object still exists.
 */
package DA.slime.purger;

import java.lang.ref.WeakReference;

/**
 * 跟踪条目 - 封装单个被跟踪的对象
 * 实现线程安全的访问时间跟踪
 */
public class TrackedEntry {
    
    private final String key;
    private final WeakReference<Object> reference;
    /**
     * Volatile so a touch() on one thread is seen by another thread that reads the idle time.
     */
    private volatile long lastAccessTimeMillis;
    private final long creationTimeMillis;        // 创建时间（不可变）
    
    public TrackedEntry(String key, Object referent) {
        this.key = key;
        this.reference = new WeakReference<>(referent);
        this.creationTimeMillis = System.currentTimeMillis();//对象创建时间（毫秒）
        // Starting at the creation time means a new entry reports zero idle time until it is first
        // read.
        this.lastAccessTimeMillis = this.creationTimeMillis;//用于记录最后一次访问时间（毫秒）
    }
    
    public String getKey() {
        return key;
    }
    
    /**
     * 获取引用的对象
     * 如果对象已被回收返回null
     * 否则更新访问时间
     */
    public Object get() {
        Object obj = reference.get();
        if (obj != null) {
            touch();  // 更新访问时间
        }
        return obj;
    }
    
    /**
     * 更新访问时间
     */
    public void touch() {
        this.lastAccessTimeMillis = System.currentTimeMillis();
    }
    
    /**
     * 获取空闲时长（毫秒）
     */
    public long getIdleTimeMillis() {
        return System.currentTimeMillis() - lastAccessTimeMillis;
    }
    
    /**
     * 获取空闲时长（秒）
     */
    public long getIdleTimeSeconds() {
        // Integer division truncates, so 1999 ms of idle time counts as 1 second.
        return getIdleTimeMillis() / 1000;
    }
    
    /**
     * 检查对象是否已被GC回收
     */
    public boolean isCollected() {
        return reference.get() == null;
    }
    
    /**
     * 清除弱引用
     */
    public void clear() {
        // After this, isCollected() returns true and get() returns null without updating the
        // access time.
        reference.clear();
    }
    
    public long getCreationTimeMillis() {
        return creationTimeMillis;
    }
    
    @Override
    public String toString() {
        return String.format("TrackedEntry{key='%s', idle=%ds, collected=%b}", 
                key, getIdleTimeSeconds(), isCollected());
    }
}
