/*
 * Merges the authoritative server endpoint list with the client's local candidates into one
 * display list of MergedEndpoint rows. A first pass copies every non-null server entry in its
 * given order, tags it SYNCED or SERVER_DISABLED from isEnabled, and records a normalized
 * host:port key. A second pass appends, tagged LOCAL_ONLY, only those local entries whose key was
 * not recorded. No state is kept between calls.
 */
package com.ixrevik.multiroute.common.business.merge;

import com.ixrevik.multiroute.common.business.endpoint.ClientEndpoint;
import com.ixrevik.multiroute.common.business.endpoint.Endpoint;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 多端列表合并服务：以服务端权威配置为基线，将本地候选追加为 {@link MergeState#LOCAL_ONLY}。
 * <p>
 * 合并规则（无副作用，纯数据变换）：
 * <ol>
 *   <li>服务端权威配置始终优先：相同 (host,port) 的本地副本被丢弃，不产生第二份。</li>
 *   <li>服务端条目按原顺序保留；禁用条目保留在结果中但标记 {@link MergeState#SERVER_DISABLED}，
 *       绝不以本地候选覆盖。</li>
 *   <li>仅当服务端无同 (host,port) 时，本地候选才以 {@link MergeState#LOCAL_ONLY} 追加。</li>
 * </ol>
 * <p>
 * 线程安全：方法是无状态纯函数，天然线程安全。列表入参不会被修改。
 */
public final class EndpointMergeService {

    /**
     * 合并两份列表为一份结果。
     *
     * @param serverEndpoints 服务端权威配置
     * @param localEndpoints  本地候选
     * @return 合并结果，永不为 {@code null}
     */
    public List<MergedEndpoint> merge(List<Endpoint> serverEndpoints,
                                      List<ClientEndpoint> localEndpoints) {
        List<MergedEndpoint> result = new ArrayList<MergedEndpoint>();
        // Holds keys of server entries only. The local pass reads this set but never adds to it,
        // so two local entries sharing a key are both appended.
        Set<String> seen = new HashSet<String>();

        if (serverEndpoints != null) {
            for (Endpoint server : serverEndpoints) {
                if (server == null) {
                    continue;
                }
                MergeState state = server.isEnabled()
                        ? MergeState.SYNCED
                        : MergeState.SERVER_DISABLED;
                result.add(new MergedEndpoint(server.getHost(), server.getPort(),
                        server.getDisplayName(), server.getOrder(), state));
                // The key is recorded for disabled entries as well, so a disabled server endpoint
                // still blocks a local copy with the same host and port.
                seen.add(key(server.getHost(), server.getPort()));
            }
        }

        if (localEndpoints != null) {
            for (ClientEndpoint local : localEndpoints) {
                if (local == null) {
                    continue;
                }
                // Example: server host "Node-A" port 25565 and local host " node-a " port 25565
                // both key to "node-a:25565", so the local one is skipped. With port 25566 on the
                // local side, both rows are kept.
                String key = key(local.getHost(), local.getPort());
                // 服务端权威优先：已存在同 (host,port) 则丢弃本地副本
                if (seen.contains(key)) {
                    continue;
                }
                result.add(new MergedEndpoint(local.getHost(), local.getPort(),
                        local.getDisplayName(), local.getOrder(), MergeState.LOCAL_ONLY));
            }
        }

        return result;
    }

    /**
     * Trims and lowercases the host so that case or surrounding spaces don't produce a second row;
     * a null host gets the same key as an empty one.
     */
    private static String key(String host, int port) {
        String h = host == null ? "" : host.trim().toLowerCase();
        return h + ":" + port;
    }
}
