package com.ixrevik.multiroute.common.business.merge;

/**
 * 合并结果的状态标记。
 * <ul>
 *   <li>{@link #SYNCED} 服务端权威同步条目（启用）。</li>
 *   <li>{@link #SERVER_DISABLED} 服务端条目已禁用，绝不以本地覆盖。</li>
 *   <li>{@link #LOCAL_ONLY} 仅本地候选，无对应服务端权威条目。</li>
 * </ul>
 */
public enum MergeState {
    SYNCED,
    /**
     * Set for any server entry whose isEnabled() is false.
     */
    SERVER_DISABLED,
    LOCAL_ONLY
}
