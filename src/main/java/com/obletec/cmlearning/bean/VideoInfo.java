package com.obletec.cmlearning.bean;

import java.io.Serializable;

/**
 * 视频信息
 */
public class VideoInfo implements Serializable {
}
