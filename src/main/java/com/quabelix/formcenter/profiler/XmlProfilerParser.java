/*
 * Parses events XML built from events, event, description, block and time elements into a list of
 * ProfilerEvents, using a StAX stream reader. This is the same element layout that
 * RemoteProfilerHelper.buildXmlData writes. DTDs and external entities are turned off. Child
 * elements fill one ProfilerEvents object, which is added to the list and replaced at each closing
 * event tag.
 */
package com.quabelix.formcenter.profiler;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

final class XmlProfilerParser {

    /**
     * Matched against the upper-cased element name; any other element name makes Tag.valueOf throw
     * IllegalArgumentException.
     */
    private enum Tag {
        EVENTS, EVENT, DESCRIPTION, BLOCK, TIME
    }

    public static List<ProfilerEvents> parse(String xml) {        
        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        // Coalescing returns all of an element's text in one event, so a single getText call also
        // covers text holding escaped entities such as &amp;.
        xmlInputFactory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        XMLStreamReader xmlStreamReader = null;
        List<ProfilerEvents> listEvents = new ArrayList<>();
        ProfilerEvents eventTemp = new ProfilerEvents();
        try {
            xmlStreamReader = xmlInputFactory.createXMLStreamReader(new ByteArrayInputStream(xml.getBytes("UTF-8")));
            // Skips the prolog and stops on the root element.
            xmlStreamReader.nextTag();

            while (xmlStreamReader.hasNext()) {
                // getName is called on whatever event the reader is on, so the input must have no
                // text between elements, as buildXmlData produces it.
                String name = xmlStreamReader.getName().toString().toUpperCase();
                if (xmlStreamReader.isStartElement()) {
                    Tag tag = Tag.valueOf(name);
                    switch (tag) {
                        case EVENT:
                            // The type is read by position, so it must be the event element's
                            // first attribute.
                            eventTemp.setType(xmlStreamReader.getAttributeValue(0));
                            break;
                        case DESCRIPTION:
                            // Moves onto the text content; an empty element would leave the reader
                            // on its end tag, where getText throws.
                            xmlStreamReader.next();
                            eventTemp.setDescription(xmlStreamReader.getText());
                            break;
                        case BLOCK:
                            xmlStreamReader.next();
                            // A non-numeric block makes parseInt throw NumberFormatException.
                            eventTemp.setBlock(Integer.parseInt(xmlStreamReader.getText()));
                            break;
                        case TIME:
                            xmlStreamReader.next();
                            eventTemp.setTime(Long.parseLong(xmlStreamReader.getText()));
                            break;
                        default:
                            break;
                    }
                } else if (xmlStreamReader.isEndElement() && (name.equals(Tag.EVENT.toString()))) {
                    listEvents.add(eventTemp);
                    eventTemp = new ProfilerEvents();

                }
                // After a text case this moves onto the child's end tag, which the next pass skips
                // because only the event end tag is acted on.
                xmlStreamReader.next();
            }
            return listEvents;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        }
    }
}
