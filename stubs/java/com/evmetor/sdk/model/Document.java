// Stand-in for the citation service SDK's document model (com.evmetor.sdk.model.Document), which
// no registry serves. Only the members the app calls; the fields it is built with are kept.
package com.evmetor.sdk.model;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class Document {

    public String type;
    public String title;
    public Integer year;
    public List<String> websites;
    public String pages;
    public List<Person> authors;
    public Date created;
    public String source;
    public String volume;
    public String issue;
    public Map<String, String> identifiers;
    public List<String> tags;

    public static Builder getBuilder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return "Document{type=" + type + ", title=" + title + ", year=" + year + ", websites=" + websites
                + ", pages=" + pages + ", authors=" + authors + ", created=" + created + ", source=" + source
                + ", volume=" + volume + ", issue=" + issue + ", identifiers=" + identifiers + ", tags=" + tags + "}";
    }

    public static class Builder {

        private final Document mDocument = new Document();

        public void setType(String type) { mDocument.type = type; }
        public void setTitle(String title) { mDocument.title = title; }
        public void setYear(int year) { mDocument.year = year; }
        public void setWebsites(List<String> websites) { mDocument.websites = websites; }
        public void setPages(String pages) { mDocument.pages = pages; }
        public void setAuthors(List<Person> authors) { mDocument.authors = authors; }
        public void setCreated(Date created) { mDocument.created = created; }
        public void setSource(String source) { mDocument.source = source; }
        public void setVolume(String volume) { mDocument.volume = volume; }
        public void setIssue(String issue) { mDocument.issue = issue; }
        public void setIdentifiers(Map<String, String> identifiers) { mDocument.identifiers = identifiers; }
        public void setTags(List<String> tags) { mDocument.tags = tags; }

        public Document build() {
            return mDocument;
        }
    }
}
