<#-- The end of a service's log file (MineSyncServeController.serviceLog): its size and last megabyte. -->
<#import "/common/layout.ftl" as layout>
<@layout.page title="服务日志">
<p>日志大小：${(size?c)!"0"} 字节</p>
<pre>${(content!"")?html}</pre>
</@layout.page>
