/*
 * Turns a mail subscription into a Mail by screenshotting its result pages with an external
 * capture process. beginTransform chooses the resource itself when its type is "scene", or its
 * child resources otherwise, and drops pages with dynamic privileges. It then starts the capture
 * process and records its PID, and loopTransform is polled until that PID disappears. The
 * screenshots in baseTempPath are then compressed by JPEG quality when their total size exceeds
 * compressSize, cut into bands no taller than 3000 pixels, attached, and embedded by cid in a
 * FreeMarker-built HTML body. State shared between calls lives in listResources, baseTempPath and
 * currentPid, so beginTransform has to run before loopTransform or transformTimeout.
 */
package com.valdarex.tempo.pa.mail.option;

import com.valdarex.tempo.base.config.DicConfigProperties;
import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource;
import com.valdarex.tempo.mail.server.bean.Attachment;
import com.valdarex.tempo.mail.server.bean.Mail;
import com.valdarex.tempo.mshare.model.SubscribeBaseCondition;
import com.valdarex.tempo.pa.mail.mail.service.ICaptureSendMailService;
import com.valdarex.tempo.pa.mail.mail.util.TokenUtil;
import com.valdarex.tempo.portal.utils.PrintscreenUtil;
import com.valdarex.tempo.portal.utils.ProcessUtils;
import com.valdarex.tempo.subscribe.base.option.AContentTransformer;
import com.valdarex.tempo.syscache.service.SysCacheServiceFacade;
import com.valdarex.tempo.utils.FreeMarkerUtils;
import com.valdarex.tempo.utils.IDGenerator;
import com.valdarex.tempo.utils.ImageCompressUtil;
import com.valdarex.tempo.utils.ImageCutUtil;
import com.valdarex.tempo.utils.MupBeanUtils;
import com.sun.jna.Platform;

import freemarker.template.TemplateException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * 邮件内容转换器：启动截图进程截取成果页面，截图完成后将图片生成邮件正文与附件。
 */
public class MailContentTransformer extends AContentTransformer<SubscribeBaseCondition, Mail> {

    private static Logger logger = Logger.getLogger(MailContentTransformer.class);


    /**
     * 邮件默认补充内容
     */
    private String mailDefaultContent;

    /**
     * 被订阅的资源实例
     */
    private List<RuntimeResource> listResources;

    /**
     * 截图进程
     */
    private Process process;

    /**
     * 当前截图进程的PID，用于检测截图是否完成及超时时结束该进程
     */
    private Integer currentPid;

    /**
     * 基础临时路径
     */
    private String baseTempPath;
    /**
     * 压缩标准尺寸
     */
    private double compressSize;

    /**
     * 页面访问登录方式，为2时访问页面携带token
     */
    private String loginType;


    /**
     * The subscription condition goes to the base class; the other fields stay unset until
     * beginTransform calls initBaseArguments.
     */
    public MailContentTransformer(SubscribeBaseCondition subInfo) {
        super(subInfo);
    }

    /**
     * Fixed value 60; how it is applied, together with period and delay, is decided by the code
     * that drives this transformer.
     */
    public long maxWaiting() {
        return 60L;
    }

    /**
     * 每10百分点对应压缩标准差别
     */
    private float[] compressibility = {0.055f, 0.071f, 0.084f, 0.095f, 0.105f, 0.115f, 0.140f, 0.180f, 0.260f};

    /**
     * 初始化基类通用参数
     */
    private void initBaseArguments() {
        // The configured size is in megabytes and defaults to 3 when the key is absent; a
        // non-numeric value makes parseDouble throw and aborts beginTransform.
        String cz = DicConfigProperties.getPro("paes_send_mail_compress_size");
        if (cz == null) {
            cz = "3";
        }
        // Converted to bytes less a 500-byte margin: the default 3 gives 3 * 1024 * 1024 - 500 =
        // 3145228, compared later against the sum of File.length values.
        this.compressSize = Double.parseDouble(cz) * 1024 * 1024 - 500;
        // Runs before any capture so that the process writes into a freshly emptied folder.
        this.baseTempPath = this.buildBaseTempPath();
        this.getSubscriptionInfo()
                .addDealerLog("截图存放地址：" + this.baseTempPath);
        // Only the string "2" changes behavior, by adding a timed token to the capture request.
        this.loginType = (String) SysCacheServiceFacade.get("send_mail_login_way");
    }

    /**
     * 使用路径分隔符拼接路径列表
     *
     * @param subs string列表
     * @return String
     */
    private String concatPath(String... subs) {
        // Needs at least one element; ("a", "b", "c") gives "a/b/c" on Linux, and a leading ""
        // element yields a path starting with the separator.
        String path = subs[0];
        for (int i = 1; i < subs.length; i++) {
            path += File.separator + subs[i];
        }
        return path;
    }

    /**
     * 星期标志
     *
     * @return String
     */
    private String getThisDateFlag() {
        // Maps Calendar.DAY_OF_WEEK (Sunday 1 to Saturday 7) onto Monday 1 to Sunday 7: Monday
        // gives (7 + 2 - 2) % 7 + 1 = 1 and Sunday gives (7 + 1 - 2) % 7 + 1 = 7, so folders are
        // reused on the same weekday.
        return String.valueOf(((7 + new GregorianCalendar().get(Calendar.DAY_OF_WEEK) - 2) % 7) + 1);
    }

    /**
     * 构建当前任务父级临时文件
     *
     * @return String
     */
    private String buildBaseTempPath() {
        // The path is tmpDir/weekday/parentId_code.
        String path = concatPath(this.getTmpDir(), this.getThisDateFlag());
        String folderName = this.createFolderName(this.getSubscriptionInfo().getResource());
        // Tries parentId_code first, then parentId_code_1, _2 and so on, taking the first
        // candidate that is absent or can be fully deleted, so a folder that cannot be emptied
        // pushes this run to a suffixed name.
        for (int i = 0; ; i++) {
            String lastName = "" + ((i == 0) ? folderName : folderName + "_" + i);
            File baseFolder = new File(this.concatPath(path, lastName));
            // 尝试删除
            if (this.deleteAllFile(baseFolder)) {
                // Recreates the emptied folder along with any missing parents.
                baseFolder.mkdirs();
                return baseFolder.getAbsolutePath();
            }
        }

    }

    /**
     * 获取转换器生成的临时文件路径
     *
     * @return String
     */
    public String getTempTransformerPath() {
        // Gives the unsuffixed folder for this resource, which equals baseTempPath only when no
        // numeric suffix was needed.
        return this.concatPath(this.getTmpDir(), this.getThisDateFlag(), createFolderName(this.getSubscriptionInfo().getResource()));
    }

    /**
     * 删除指定文件，或递归删除文件夹及其下所有文件
     *
     * @param path 文件或文件夹
     * @return 是否全部删除成功
     */
    private boolean deleteAllFile(File path) {
        // A missing path counts as deleted, which lets buildBaseTempPath use a new folder name
        // directly.
        if (!path.exists()) {
            return true;
        }
        if (path.isFile()) {
            return path.delete();
        }
        // Depth-first: children are removed before the folder itself, and the first failure stops
        // the walk and returns false, leaving the remaining files in place.
        File[] files = path.listFiles();
        for (File file : files) {
            if (!deleteAllFile(file)) {
                return false;
            }
        }
        return path.delete();
    }

    /**
     * Returns a Mail only in the blank case; null means the capture was started and loopTransform
     * should poll for its end, while failures to start it are thrown.
     */
    @Override
    protected Mail beginTransform() throws Exception {
        // Must run first, since baseTempPath, compressSize and loginType are used below and by
        // loopTransform.
        this.initBaseArguments();
        // 判断是场景，还是图谱
        SubscribeBaseCondition info = this.getSubscriptionInfo();
        RuntimeResource resource = info.getResource();
        String log = String.format("开始转换成果-%s", resource.getName());
        info.addDealerLog(log);
        logger.info(log);
        // 截图发送邮件服务，用于判断页面是否有动态权限
        ICaptureSendMailService smservice = (ICaptureSendMailService) MupBeanUtils
                .getBean("captureSendMailService");

        // Rebuilt on every call; its order fixes the order of capture URLs, source images and
        // attachments.
        listResources = new ArrayList<>();
        // 动态权限页面个数
        int dynamicPrivilegePageCount = 0;
        // A "scene" is captured by itself; any other type is captured through its child resources,
        // and a null child list leaves nothing to capture.
        if ("scene".equals(resource.getType())) {
            if (!smservice.hasDynamicPrivilege(resource))
                listResources.add(resource);
            else
                dynamicPrivilegePageCount++;
        } else {
            List<RuntimeResource> childResource = info.getChildResource();
            if (childResource != null) {
                for (RuntimeResource child : childResource) {
                    if (!smservice.hasDynamicPrivilege(child))
                        listResources.add(child);
                    else
                        dynamicPrivilegePageCount++;
                }
            }
        }
        // When every page has dynamic privileges, or there are no children, no process is started
        // and a blank mail with a link is returned at once.
        if (listResources.isEmpty()) {
            info.addDealerLog(String.format("没有要截图的页面，动态权限页面个数：%s, 成果：%s",
                    dynamicPrivilegePageCount, resource.getName()));
            return this.getContentOnBlank();
        }

        // Each URL is "parentId/code", the same pair that createFolderName joins with "_" to name
        // the screenshot the process is expected to write.
        String[] urls = new String[listResources.size()];
        for (int i = 0; i < listResources.size(); i++) {
            RuntimeResource res = listResources.get(i);
            urls[i] = String.format("%s/%s", res.getParentId(), res.getCode());
        }
        String userId = "mailAdmin";
        String password = "PASSWORD_PLACEHOLDER";

        // Base address for those URLs: the configured request path plus "/publish/headlessShow/".
        String contextPath = this.getAchievePath();


        // 登录方式为2时生成带时效的token
        String token = null;
        if ("2".equals(this.loginType)) {
            // With any other login type the token stays null and only user and password are
            // passed.
            token = TokenUtil.generateTokenTimeout(userId, 10800); //3个小时
        }
        process = ProcessUtils.createCapture(baseTempPath, userId, password, contextPath, urls, token);

        if (process == null) {
            String errorInfo = "截图进程创建失败，任务终止";
            info.addDealerLog(errorInfo);
            throw new Exception(errorInfo);
        }

        // Both output streams are drained on separate threads, because a child process whose pipe
        // buffers fill up can block and never finish.
        new Thread(new PrintscreenUtil.ClearStream(process.getInputStream())).start();
        new Thread(new PrintscreenUtil.ClearStream(process.getErrorStream())).start();

        // The PID is the only handle loopTransform and transformTimeout use to detect completion
        // and to kill the process.
        currentPid = ProcessUtils.getProPid(process);

        if (currentPid == null) {
            // Without a PID completion could not be detected, so the process is destroyed before
            // failing.
            process.destroy();
            String errorInfo = "获取截图进程PID失败，任务终止";
            info.addDealerLog(errorInfo);
            throw new Exception(errorInfo);
        }

        // 空返回为正常
        return null;
    }

    @Override
    public Mail loopTransform() throws Exception {
        // 测试截图是否完成
        SubscribeBaseCondition info = null;
        info = this.getSubscriptionInfo();
        RuntimeResource resource = info.getResource();
        // Completion is inferred from the capture PID no longer appearing among processes with
        // this name; the null returned below means it is still running and the check should be
        // repeated.
        List<Integer> pidList = ProcessUtils.getProcessPidByName("phantomjs");
        String log = String.format("测试是否截图完成-%s-%s-%s", resource.getName(), currentPid, pidList);
        info.addDealerLog(log);
        logger.info(log);
        // List.contains compares the Integer PID with equals, so boxed values from different
        // sources still match.
        if (!pidList.contains(currentPid)) {
            log = String.format("截图完成：%s", resource.getName());
            logger.info(log);
            Mail mail = new Mail();

            // ================== 构建附件

            // 构建源图片文件列表
            Map<String, File> sourceImageFiles = buildSourceImageFiles();
            // Only a total strictly above compressSize triggers compression; for example 3,000,000
            // bytes stays under the default 3145228 and the originals are used.
            boolean isNeedCompress = this.isFileNeedCompress(sourceImageFiles);
            Map<String, List<File>> splitImageFiles = null;
            // 压缩后的文件
            Map<String, File> compressImageFiles = null;
            // 是否需要分割
            boolean isNeedSplit = false;
            // Splitting always follows compression, so slices come from compressed images when
            // compression applied and from the originals otherwise.
            if (isNeedCompress) {
                // 压缩大小
                compressImageFiles = this.compressImageFiles(sourceImageFiles);
                // 分割
                splitImageFiles = this.buildImageFiles(compressImageFiles);
                // 压缩后是否需要分割
                isNeedSplit = isNeedSplit(splitImageFiles);
            } else {
                // 分割
                splitImageFiles = this.buildImageFiles(sourceImageFiles);
                // 是否需要分割
                isNeedSplit = isNeedSplit(splitImageFiles);
            }

            // 需要压缩并且需要切割时附件使用压缩后的图片，否则使用源图片
            if (isNeedCompress && isNeedSplit) {
                // Compressed images become attachments only when compression applied and some page
                // was cut; otherwise the original screenshots are attached even if compressed
                // copies exist.
                List<Attachment> attachments = this.buildMailAttachments(compressImageFiles);
                mail.setAttachments(attachments);
            } else {
                List<Attachment> attachments = this.buildMailAttachments(sourceImageFiles);
                mail.setAttachments(attachments);
            }

            // 正文嵌入分割后的图片
            this.buildMailImages(mail, splitImageFiles);

            // ================== 邮件信息

            mail.setSubject(String.format("%s",
                    this.getSubscriptionInfo().getResource().getName()));
            // The body is built from the same split map as the embedded images, so every cid in
            // the HTML has a matching image.
            mail.setContent(this.buildNormalContent(splitImageFiles));
            return mail;
        } else {
            return null;
        }
    }

    /**
     * 计算集合文件大小转换为double之后的值
     *
     * @param imgs 图片文件
     * @return 文件总大小
     */
    private double getImageSize(Map<String, File> imgs) {
        // Sums File.length over all entries; a file that does not exist adds 0.
        Set<Map.Entry<String, File>> set = imgs.entrySet();
        double fileSize = 0;
        for (Map.Entry<String, File> entry : set) {
            fileSize += entry.getValue().length();
        }
        return fileSize;

    }

    /**
     * @param sourceImageFiles 源文件
     * @return 分割后的文件
     * @throws Exception Exception
     */
    private Map<String, List<File>> buildImageFiles(Map<String, File> sourceImageFiles) throws Exception {
        // Keys are carried over unchanged, so the result stays keyed by parentId_code even for
        // compressed input; as a HashMap its iteration order is not tied to listResources.
        Map<String, List<File>> result = new HashMap<String, List<File>>();
        Set<Entry<String, File>> entrySet = sourceImageFiles.entrySet();
        for (Entry<String, File> entry : entrySet) {
            File file = entry.getValue();
            List<File> images = cutImage(file, entry.getKey());
            result.put(entry.getKey(), images);
        }

        return result;
    }

    /**
     * @param imageFile 资源文件
     * @param sourceId  资源id
     * @return Files
     */
    private List<File> cutImage(File imageFile, String sourceId) {
        List<File> result = new ArrayList<>();

        try {
            BufferedImage bi = ImageIO.read(imageFile);
            if (bi == null) {
                throw new IOException("Unsupported image format: " + imageFile);
            }

            // Images up to 3000 pixels tall are kept as the single original file; taller ones are
            // cut into equal horizontal bands.
            int height = bi.getHeight();
            int width = bi.getWidth();
            if (height <= 3000) {
                result.add(imageFile);
            } else {
                // For a height of 7000, part = ceil(7000 / 3000f) = 3 and heightCut = 7000 / 3 =
                // 2333, giving bands starting at y = 0, 2333 and 4666.
                int part = (int) Math.ceil(height / 3000F);
                int heightCut = height / part;
                for (int i = 0; i < part; i++) {
                    File splitFile = this.cut(imageFile, sourceId, 0, i * heightCut, width, heightCut, "JPEG");
                    // A band whose cut fails is left out, so a page can end up with fewer slices
                    // than part.
                    if (splitFile != null) {
                        result.add(splitFile);
                    }
                }
            }

        } catch (IOException e) {
            // Unreadable formats and read failures both end here as an unchecked
            // IllegalStateException, which aborts loopTransform.
            throw new IllegalStateException(String.format("图片读取失败, %s", imageFile.getAbsolutePath()), e);
        }

        return result;
    }

    /**
     * @param file     原始图片文件
     * @param sourceId 源id
     * @param x        x
     * @param y        y
     * @param width    宽度
     * @param height   高度
     * @param formatName 文件格式
     */
    private File cut(File file, String sourceId, int x, int y, int width, int height, String formatName) {

        // Each band reopens and decodes the whole source file through ImageCutUtil.
        try (FileInputStream stream = new FileInputStream(file)) {
            BufferedImage bf = ImageCutUtil.cut(stream, x, y, width, height, formatName);
            // The slice goes next to its source as sourceId_split_y.jpeg, for example
            // 12_sales_split_2333.jpeg, so y keeps the slices of one page distinct.
            String name = String.format(String.format("%s_split_%s", sourceId, y));
            String filePath = concatPath(file.getParentFile().getAbsolutePath(), name + ".jpeg");
            File splitFile = new File(filePath);
            ImageIO.write(bf, "JPEG", splitFile);
            return splitFile;
        } catch (Exception e) {
            // Any failure is only printed and yields null, which cutImage skips.
            e.printStackTrace();
            return null;
        }
    }


    /**
     * 生成邮件附件位置
     * <p>
     * 注：使用了统一规则-->按照资源的listResources添加顺序进行生
     * </p>
     *
     * @param sourceImageFiles 带绝对路径的图片名称
     * @return List
     */
    private List<Attachment> buildMailAttachments(Map<String, File> sourceImageFiles) {
        // Iterates listResources rather than the map so attachments follow capture order; the key
        // must match createFolderName as used by buildSourceImageFiles and kept by
        // compressImageFiles.
        List<Attachment> attachments = new ArrayList<>();
        for (RuntimeResource resource : this.listResources) {
            String key = this.createFolderName(resource);
            File file = sourceImageFiles.get(key);
            if (file != null) {
                Attachment att = new Attachment(file.getAbsolutePath());
                // Attachments are named after the resource's display name, whatever the file on
                // disk is called.
                att.setFileName(resource.getName() + ".jpeg");
                attachments.add(att);
            }
        }
        return attachments;
    }

    /**
     * 生成邮件正文嵌入图片
     *
     * @param mail mail文件
     */
    private void buildMailImages(Mail mail, Map<String, List<File>> compressImageFiles) {
        // Registers each slice under its file name without extension, the same value buildMailCids
        // puts into the template, which ties every img cid to one embedded image.
        Set<Entry<String, List<File>>> entrySet = compressImageFiles.entrySet();
        for (Entry<String, List<File>> entry : entrySet) {
            List<File> value = entry.getValue();
            for (File file : value) {
                mail.addImage(file.getAbsolutePath(), drowImagePostfix(file.getName()));
            }
        }
    }


    /**
     * 生成正文图片的cid列表，每个资源的图片之后以"-"分隔
     *
     * @param compressImageFiles 分割后的图片
     * @return cid列表
     */
    private List<String> buildMailCids(Map<String, List<File>> compressImageFiles) {
        // For two pages split into 2 and 1 slices this gives [12_a_split_0, 12_a_split_2333, "-",
        // 12_b, "-"]; each "-" becomes a line break in the template.
        List<String> cids = new ArrayList<>();
        Set<Entry<String, List<File>>> entrySet = compressImageFiles.entrySet();
        for (Entry<String, List<File>> entry : entrySet) {
            List<File> value = entry.getValue();
            for (File file : value) {
                cids.add(drowImagePostfix(file.getName()));
            }
            cids.add("-");
        }
        return cids;
    }

    /**
     * 去除图片后缀显示
     *
     * @param name name
     * @return String
     */
    private String drowImagePostfix(String name) {
        // Removes only the last extension: "12_a_split_0.jpeg" becomes "12_a_split_0" and
        // "x.y.jpeg" becomes "x.y"; a name without a dot is unchanged.
        return name.replaceAll("\\.[^.]+$", "");
    }

    /**
     * 生成正常内容文本
     *
     * @return String
     */
    private String buildNormalContent(Map<String, List<File>> compressImageFiles) throws Exception {
        // The default content is spliced into the template text itself, so any FreeMarker syntax
        // it contains is interpreted too.
        String template = new StringBuilder()
                .append(this.getMailDefaultContent())
                .append("<br><h4><a href='${visitPath}' title='${resourceName}'>查看成果</a></h4></br>")
                .append("<#list cids as cid>")
                .append("<#if cid == '-'>")
                .append("<br/>")
                .append("<#else>")
                .append("<div style=\"margin:0;padding:0;\"><img src=\"cid:${cid}\"/></div>")
                .append("</#if>")
                .append("</#list>")
                .toString();

        SubscribeBaseCondition condition = this.getSubscriptionInfo();
        RuntimeResource resource = condition.getResource();
        Map<String, Object> args = new HashMap<String, Object>();
        // The link points at the published show page, while the capture used the headless page.
        args.put("visitPath", this.getVisitPath(resource));
        args.put("resourceName", resource.getName());
        List<String> cids = this.buildMailCids(compressImageFiles);
        args.put("cids", cids);

        // Template errors propagate out of loopTransform as exceptions.
        String mailContent = FreeMarkerUtils.parseByStringTemplate(args, template);


        return mailContent;
    }

    /**
     * 获取访问路径
     *
     * @param res res
     * @return String
     */
    private String getVisitPath(RuntimeResource res) {
        // Builds contextPath/publish/show/parentId/code from the subscription's own resource.
        SubscribeBaseCondition condition = this.getSubscriptionInfo();
        RuntimeResource resource = condition.getResource();
        return String.format("%s/publish/show/%s/%s", this.getContextPath(),
                resource.getParentId(), resource.getCode());
    }


    /**
     * 构建源文件列表
     *
     * @return 资源目录名到截图文件的映射
     * @throws Exception 截图文件不存在
     */
    private Map<String, File> buildSourceImageFiles() throws Exception {
        // LinkedHashMap keeps listResources order, which compressImageFiles preserves with its own
        // LinkedHashMap.
        Map<String, File> imgMap = new LinkedHashMap<>();
        for (int i = 0; i < listResources.size(); i++) {
            RuntimeResource resource = listResources.get(i);
            String fileName = this.createFolderName(resource);
            String imgName = this.concatPath(this.baseTempPath, fileName + ".jpeg");
            File imgFile = new File(imgName);
            // Every page must have produced its screenshot; one missing file fails the whole mail
            // instead of sending a partial one.
            if (!imgFile.exists()) {
                throw new Exception(String.format("图片未找到，认为截图失败, %s", imgFile.getAbsoluteFile()));
            }
            imgMap.put(fileName, imgFile);
        }
        return imgMap;
    }


    /**
     * 文件是否需要压缩
     *
     * @param srcFiles srcFiles
     * @return 总大小超过压缩标准尺寸时为true
     */
    private boolean isFileNeedCompress(Map<String, File> srcFiles) {
        double fileSize = this.getImageSize(srcFiles);
        if (fileSize <= compressSize) {
            return false;
        }
        return true;
    }

    /**
     * @param srcFiles srcFiles
     * @return 任一资源被分割为多张图片时为true
     */
    private boolean isNeedSplit(Map<String, List<File>> srcFiles) {
        // True as soon as any page has more than one slice.
        Set<Entry<String, List<File>>> entrySet = srcFiles.entrySet();
        for (Entry<String, List<File>> entry : entrySet) {
            if (entry.getValue().size() > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * 图片压缩
     *
     * @param srcFiles 源文件
     * @return 返回的压缩后目标文件
     */
    private Map<String, File> compressImageFiles(Map<String, File> srcFiles) {
        Map<String, File> targetFiles = new LinkedHashMap<>();
        double fileSize = this.getImageSize(srcFiles);
        // With the default budget 3145228 and 30,000,000 bytes of screenshots, cs is about 0.1048,
        // which first falls below 0.105 at i = 4 and gives quality 0.4.
        double cs = this.compressSize / fileSize;
        float comquality = 1.0F;
        // 根据压缩标准尺寸与原始大小的比值选择压缩质量
        if (cs < compressibility[0]) {
            comquality = compressibility[0];
        } else if (cs > compressibility[8]) {
            comquality = 0.9F;
        } else {
            // Here cs is at least compressibility[0], so the first match has i >= 1 and the
            // quality is i/10. For example, cs = 0.09 first falls below 0.095 at i = 3, which
            // gives quality 0.3.
            for (int i = 0; i < compressibility.length; i++) {
                if (cs < compressibility[i]) {
                    comquality = i / 10F;
                    break;
                }
            }
        }

        // Each output is named key_c_uuid.jpeg in baseTempPath, so it never overwrites a source or
        // an earlier copy, while the map key stays the plain parentId_code.
        for (Map.Entry<String, File> f : srcFiles.entrySet()) {
            String key = String.format("%s_c_%s", f.getKey(), IDGenerator.getUUID());
            String outPath = concatPath(this.baseTempPath, key + ".jpeg");
            ImageCompressUtil.compressQuality(f.getValue(), comquality, outPath);
            targetFiles.put(f.getKey(), new File(outPath));
        }
        return targetFiles;
    }

    /**
     * Kills the capture process by the PID saved in beginTransform.
     */
    protected void transformTimeout() {

        // 结束图片转换进程
        ProcessUtils.killProcessByPid(currentPid);
        logger.error("超时 -------" + this.getSubscriptionInfo().getResource().getName());

    }


    /*
     * 下面都是邮件转换逻辑
     */

    @Override
    public Mail getContentOnError(Exception e) {
        // The exception is not used; the body only names the resource whose capture failed.
        Mail mail = new Mail();
        mail.setSubject(String.format("%s",
                this.getSubscriptionInfo().getResource().getName()));
        mail.setContent(this.buildErrorContent());
        return mail;
    }

    /**
     * 生成错误文本内容
     *
     * @return String
     */
    private String buildErrorContent() {
        SubscribeBaseCondition condition = this.getSubscriptionInfo();
        RuntimeResource resource = condition.getResource();
        return String.format("成果截图失败 %s", resource.getName());
    }

    /**
     * Also returned directly by beginTransform when no page is left to capture.
     */
    @Override
    public Mail getContentOnBlank() {
        Mail mail = new Mail();
        mail.setSubject(String.format("%s",
                this.getSubscriptionInfo().getResource().getName()));
        mail.setContent(this.buildBlankContent());
        return mail;
    }

    /**
     * 构建空白内容文本
     *
     * @return String
     */
    private String buildBlankContent() {
        SubscribeBaseCondition condition = this.getSubscriptionInfo();
        RuntimeResource resource = condition.getResource();
        Map<String, String> args = new HashMap<>();
        // Unlike the normal body, the link text here is the resource name itself.
        String template = this.getMailDefaultContent() + "<br>请点击<a href='${visitPath}' title='${resourceName}'>${resourceName}</a>查看";
        String visitPath = this.getVisitPath(resource);
        args.put("visitPath", visitPath);
        args.put("resourceName", resource.getName());
        try {
            return FreeMarkerUtils.parseByStringTemplate(args, template);
        } catch (TemplateException | IOException e) {
            logger.error("创建空白邮件出现错误", e);
            // The fallback link drops the default content and is built with String.format instead
            // of FreeMarker.
            return String.format("<br/><a href='%s' title='%s'>%s</a>", visitPath, resource.getName(),
                    resource.getName());
        }
    }

    public long period() {
        return 20L;
    }

    public long delay() {
        return 0L;
    }

    /**
     * 创建临时文件文件夹名称
     *
     * @param resource resource
     * @return String
     */
    private String createFolderName(RuntimeResource resource) {
        // Shared key for temp folders, screenshot names, map keys and attachment lookup; parentId
        // 12 and code sales give "12_sales".
        return String.format("%s_%s", resource.getParentId(), resource.getCode());
    }

    /**
     * 获取临时放置路径下的images文件夹
     *
     * @return String
     */
    private String getTmpDir() {
        // "/tmp" gives "/tmp/capture/images".
        String path = this.concatPath(System.getProperty("java.io.tmpdir"), "capture", "images");
        // On Linux a relative temp dir gets a leading separator through concatPath("", path),
        // turning it into a path from the root.
        if (!path.startsWith(File.separator) && Platform.isLinux()) {
            path = this.concatPath("", path);
        }
        return path;
    }

    /**
     * 获取应用地址
     *
     * @return String
     */
    private String getAchievePath() {
        String contextPath = this.getContextPath();
        return contextPath + "/publish/headlessShow/";
    }

    /**
     * 获取contextPath
     *
     * @return String
     */
    private String getContextPath() {
        // When the key is unset this is null, and string concatenation and formatting then write
        // "null" into the built URLs.
        return DicConfigProperties.getPro("paes_send_mail_request_path");
    }


    public String getMailDefaultContent() {
        // Lazily replaces null with "", so templates never start with the text "null".
        if (mailDefaultContent == null) {
            mailDefaultContent = "";
        }
        return mailDefaultContent;
    }

    /**
     * Null is accepted here because the getter maps it to "".
     */
    public void setMailDefaultContent(String mailDefaultContent) {
        this.mailDefaultContent = mailDefaultContent;
    }
}
