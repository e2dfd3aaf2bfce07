package com.pelretec.thirdparty.markdown;

/**
 * Turns Markdown into HTML through markdownj: {@code new MarkdownProcessor().markdown(text)}.
 */
public class MarkdownProcessor extends org.markdownj.MarkdownProcessor {
}
