/*
 * Servlet listener that loads a cookie mapping XML file at startup, then registers itself with
 * ClientCookieFactory as the cookie reader, writer and login redirector. Root attributes set the
 * cookie class, key, login URL, time limits, algorithm and IP check. Each cookie element maps a
 * browser cookie name to an inner property name and carries its own settings. readCookie builds a
 * cglib proxy of the configured class and fills it from the request cookies, decrypting the secure
 * ones; writeCookie takes the setter calls recorded after init and turns each writable mapped
 * property into a response cookie.
 */
package com.brirevio.toolkit.web.cookie;

import com.brirevio.toolkit.common.bean.config.ConfigUtil;
import com.brirevio.toolkit.common.bean.config.ConfigurationException;
import com.brirevio.toolkit.common.bean.config.ParameterMapping;
import com.brirevio.toolkit.common.security.SymmetricEncrypt;
import com.brirevio.toolkit.common.security.SymmetricEncryptFactory;
import com.brirevio.toolkit.common.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.util.Assert;
import org.springframework.util.ResourceUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ClientCookieContextLoaderListener implements ServletContextListener,ClientCookieWriter,ClientCookieReader,ClientNoLoginRedirector{
	private static Logger logger = LoggerFactory.getLogger(ClientCookieContextLoaderListener.class);
	/**
	 * Makes init, which is synchronized, run its body only once per listener instance.
	 */
	private boolean inited = false;
	
	/**
	 * Both maps hold the same entries, keyed by the browser cookie name for reading and by the
	 * inner property name for writing; a repeated name replaces the earlier entry.
	 */
	private Map<String,ClientCookieConfigEntry> cookieNameMapping = new HashMap<String,ClientCookieConfigEntry>();
	private Map<String,ClientCookieConfigEntry> cookieInnerNameMapping = new HashMap<String,ClientCookieConfigEntry>();
	
	/**
	 * One instance is shared by every proxy this listener creates; it holds no state of its own.
	 */
	private MethodInterceptor cookieSetterInterceptor = new ClientCookieMothedInterceptor();
	
	private ClientCookieConfig cookieConfig = new ClientCookieConfig();
	
	private String cookieMappingFile;
	
	private SymmetricEncrypt.SymmetricAlgorithm algorithm;
	
	private boolean ipValidate = false;

	public void contextDestroyed(ServletContextEvent sce) {
	}
	
	public void setCookieMappingFile(String cookieConfigFile) {
		this.cookieMappingFile = cookieConfigFile;
	}

	public void contextInitialized(ServletContextEvent sce) {
		// The context init parameter replaces any value given through setCookieMappingFile.
		this.cookieMappingFile = sce.getServletContext().getInitParameter("cookieMappingFile");
		init(sce.getServletContext());
	}
	
	/**
	 * After placeholder filtering, a location that is not a URL is resolved under the web
	 * application root. A location that cannot be resolved becomes an IllegalArgumentException.
	 * The algorithm name is resolved with Enum.valueOf, which throws if it matches no constant.
	 */
	public synchronized void init(ServletContext servletContext){
		if(!inited){
			cookieMappingFile = (String)ConfigUtil.filter(cookieMappingFile);
			if (!ResourceUtils.isUrl(cookieMappingFile)) {
				// Resolve a non-URL location against the web application root
				try {
					cookieMappingFile = getRealPath(servletContext, cookieMappingFile);
				}
				catch (FileNotFoundException ex) {
					throw new IllegalArgumentException("Invalid 'cookieMappingFile' parameter: " + ex.getMessage(), ex);
				}
			}
			
			loadConfig(cookieMappingFile);
			
			ClientCookieFactory.getInstance().setReader(this);
			ClientCookieFactory.getInstance().setWriter(this);
			ClientCookieFactory.getInstance().setRedirector(this);
			
			inited = true;
			algorithm = SymmetricEncrypt.SymmetricAlgorithm.valueOf(cookieConfig.getAlgorithm());
		}
	}
	
	/**
	 * Builds a non-validating parser without namespace support, serves the DTD from the classpath,
	 * and rethrows parse errors; any failure reaches the caller as a ConfigurationException.
	 */
	private void loadConfig(String configFileName){
		try {
        	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        	dbf.setValidating(false);
        	dbf.setNamespaceAware(false);
        	DocumentBuilder db = dbf.newDocumentBuilder();
        	db.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Only a system id ending in cookieMapping.dtd is served, from the classpath
					// next to ClientCookie; for any other id it returns null, so the parser falls
					// back to its default resolution.
					if (systemId.endsWith("cookieMapping.dtd")) {
			            InputStream in = ClientCookie.class.getResourceAsStream("cookieMapping.dtd");
			            if (in == null) {
			                logger.error("Could not find cookieMapping.dtd. Used [" + ClientCookie.class.getClassLoader() + "] class loader in the search.");
			                return null;
			            }
			            return new InputSource(in);
			        }
					return null;
				}
			});
        	
        	 // Warnings are ignored, while errors and fatal errors are logged with their position
        	 // and rethrown, which stops the parse.
        	 db.setErrorHandler(new ErrorHandler() {
             public void warning(SAXParseException exception) {}

             public void error(SAXParseException exception) throws SAXException {
                 logger.error(exception.getMessage() + " at (" + exception.getLineNumber() + ":" + exception.getColumnNumber() + ")");
                 throw exception;
             }

             public void fatalError(SAXParseException exception) throws SAXException {
                 logger.error(exception.getMessage() + " at (" + exception.getLineNumber() + ":" + exception.getColumnNumber() + ")");
                 throw exception;
             }
        	 });
        	 
        	 /**
             * Parse the config file and apply its settings.
             */
            loadConfigurationFile(configFileName, db);
		}catch (Exception e) {
			logger.error("Could not load configuration file, failing", e);
			throw new ConfigurationException("Error loading configuration file " + configFileName, e);
		}
	}
	
	 /**
	  * Resolves an entity through Spring's DefaultResourceLoader and gives the source a fixed
	  * system id; an I/O failure is rethrown as a SAXException.
	  */
	 private static class Resolver implements EntityResolver {
        public InputSource resolveEntity(String pid, String sid) throws SAXException {
            try {
                InputSource is = new InputSource(new DefaultResourceLoader().getResource(sid).getInputStream());
                is.setSystemId("http://docs.example/cookieMapping.dtd");
                return is;
            }
            catch (IOException e) { throw new SAXException(e); }
        }
     }

	
	/**
	 * ResourceUtils.getURL accepts a URL, a classpath: location or a file path. The stream is
	 * closed in finally whether or not parsing succeeds.
	 */
	private void loadConfigurationFile(String fileName,DocumentBuilder db){
        Document doc = null;
        InputStream is = null;
        
        try {
        	is = ResourceUtils.getURL(fileName).openStream();

            if (is == null) {
                throw new Exception("Could not open file " + fileName);
            }

            doc = db.parse(is);
        }
        catch (Exception e) {
        	String s = "Caught exception while loading file " + fileName;
            logger.error(s, e);
            throw new ConfigurationException(s, e);
        }
        finally {
        	 if (is != null) {
                 try {
                     is.close();
                 }
                 catch (IOException e) {
                     logger.error("Unable to close input stream", e);
                 }
             }
        }
        
        Element rootElement = doc.getDocumentElement();
		NodeList children = rootElement.getChildNodes();
		int childSize = children.getLength();
		
		cookieConfig.setCookieClass(rootElement.getAttribute("cookieClass"));
		cookieConfig.setEncryptKey(rootElement.getAttribute("encryptKey"));
		cookieConfig.setLoginUrl(rootElement.getAttribute("loginUrl"));
		
		// Numeric and boolean attributes are applied only when non-empty, so ClientCookieConfig
		// defaults stay otherwise; a non-numeric value throws NumberFormatException, which
		// loadConfig wraps in a ConfigurationException.
		String maxLifeTime = rootElement.getAttribute("maxLifeTime");
		if(!StringUtil.isEmpty(maxLifeTime)){
			cookieConfig.setMaxLifeTime(Long.valueOf(maxLifeTime));
		}
		
		
		String maxIdleTime = rootElement.getAttribute("maxIdleTime");
		if(!StringUtil.isEmpty(maxIdleTime)){
			cookieConfig.setMaxIdleTime(Long.valueOf(maxIdleTime));
		}
		
		String algorithm = rootElement.getAttribute("algorithm");
		if(!StringUtil.isEmpty(algorithm)){
			cookieConfig.setAlgorithm(algorithm);
		}
		
		String validate = rootElement.getAttribute("ipValidate");
		if(!StringUtil.isEmpty(validate)){
			// Boolean.valueOf gives true only for "true", in any case; any other text turns IP
			// checking off.
			ipValidate = Boolean.valueOf(validate);
		}
		
		// Only direct child elements named cookie are read; text nodes, comments and other
		// elements are skipped.
		for (int i = 0; i < childSize; i++) {
			Node childNode = children.item(i);
			if (!(childNode instanceof Element)) {
				//Ignore the node!
				continue;
			}
			Element child = (Element) childNode;
			String nodeName = child.getNodeName();
			if(nodeName.equals("cookie")){
				loadCookie(child);
			}
		}
		if(logger.isInfoEnabled())logger.info("Loaded Engine configuration from: " + fileName);
     }
	
	/**
	 * Property children are collected as name to text content and applied to the entry through
	 * ParameterMapping. The entry is then registered under both of its names.
	 */
	private void loadCookie(Element current){
		ClientCookieConfigEntry entry = new ClientCookieConfigEntry();
		entry.setCookieName(current.getAttribute("cookieName"));
		entry.setInnerCookieName(current.getAttribute("innerCookieName"));
		NodeList children = current.getChildNodes();
		int childSize = children.getLength();
		Map<String,Object> map = new HashMap<String,Object>();
		for (int i = 0; i < childSize; i++) {
			Node childNode = children.item(i);
			if (!(childNode instanceof Element)) {
				//Ignore the node!
				continue;
			}
			Element child = (Element) childNode;
			String nodeName = child.getNodeName();
			if(nodeName.equals("property")){
				String key = child.getAttribute("name");
				String value = child.getTextContent();
				map.put(key, value);
			}
		}
		ParameterMapping.mappingObject(entry, map);
		cookieInnerNameMapping.put(entry.getInnerCookieName(), entry);
		cookieNameMapping.put(entry.getCookieName(), entry);
	}
	
	/**
	 * Each request cookie with a configured name is stored under its inner name, so a browser
	 * cookie "u" mapped to "userId" fills userId. A secure value that fails to decrypt becomes
	 * null. It runs before init, so setter calls made here are not recorded as changes. With no
	 * request cookies it returns before mapping anything.
	 */
	protected void cookieMapping(ClientCookie cookie,HttpServletRequest request) throws Exception{
		Cookie[] cookies = request.getCookies();
		Map<String,Object> parameter = new HashMap<String,Object>();
		if(cookies != null){
			for(Cookie httpCookie : cookies){
				String cookieName = httpCookie.getName();
				ClientCookieConfigEntry entry = cookieNameMapping.get(cookieName);
				if(entry != null){
					String cookieValue = httpCookie.getValue();
					if(cookieValue != null && entry.isSecure()){
						try {
							cookieValue = this.decrypt(cookieValue);
						} catch (Exception e) {
							cookieValue = null;
						}
					}
					parameter.put(entry.getInnerCookieName(), cookieValue);
				}
			}
		}else{
			return;
		}
		ParameterMapping.mappingObject(cookie, parameter);
	}
	
	/**
	 * Uses the algorithm resolved in init and the configured key, with hex-encoded ciphertext, so
	 * init must finish first.
	 */
	protected String encrypt(String value) throws Exception{
		return SymmetricEncryptFactory.encryptWithHex(algorithm, value, cookieConfig.getEncryptKey());
	}
	
	protected String decrypt(String value)throws Exception{
		return SymmetricEncryptFactory.decryptWithHex(algorithm, value, cookieConfig.getEncryptKey());
	}
	
	/**
	 * settedMap is read by reflection; if that fails, the error is logged and nothing is written.
	 * Keys that match no inner name, such as mask unless it is mapped, produce no cookie. Each
	 * cookie is built and added inside its own try, so one failure does not stop the rest.
	 */
	@SuppressWarnings("unchecked")
	public void writeCookie(HttpServletResponse response,ClientCookie cookie){
		Map<String,Object> settedMap = null;
		try {
			settedMap = (Map<String,Object>)SETTED_MAP_FIELD.get(cookie);
		} catch (Exception e) {
			logger.error("SETTED_MAP_FIELD get value error",e);
		}
		if(settedMap != null){
			for(Map.Entry<String,Object>entryProp :settedMap.entrySet()){
				ClientCookieConfigEntry entry = cookieInnerNameMapping.get(entryProp.getKey());
				if(entry != null){
					if(entry.isWritable()){
						Cookie httpCookie = new Cookie(entry.getCookieName(),"");
						if(entry.getDomain() != null){
							httpCookie.setDomain(entry.getDomain());
						}
						// Domain is set only when configured, while path defaults to "/".
						httpCookie.setPath(entry.getPath()==null?"/":entry.getPath());
						
						httpCookie.setVersion(1);
						try {
							Object value = entryProp.getValue();
							// A null value gives max age 0, so the browser deletes the cookie; any
							// other value uses the configured age and its toString text, encrypted
							// when the entry is secure.
							if(value == null){
								httpCookie.setMaxAge(0);
							}else{
								httpCookie.setMaxAge(entry.getAge());
								String cookieValue = value.toString();
								if(cookieValue != null && entry.isSecure()){
									cookieValue = encrypt(cookieValue);
								}
								httpCookie.setValue(cookieValue);
							}
							
							response.addCookie(httpCookie);
						} catch (Exception e) {
							logger.error("write cookie error",e);
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * The configured class is loaded by name and subclassed through cglib, so every method call
	 * passes through the interceptor. The wrapper sets package-level state, and the time limits
	 * are set while inited is false so they are not recorded. The cookie is filled from the
	 * request, and init comes last so only later setter calls count as changes.
	 */
	public ClientCookie readCookie(HttpServletRequest request) throws Exception{
		ClientCookie cookie = (ClientCookie)Enhancer.create(Class.forName(cookieConfig.getCookieClass()), cookieSetterInterceptor);
		ClientCookieWapper wapper = new ClientCookieWapper(cookie);
		wapper.setCookieWriter(this);
		wapper.setIpvalid(ipValidate);
		wapper.setClientIp(request.getRemoteAddr());
		
		cookie.setMaxLifeTime(this.cookieConfig.getMaxLifeTime());
		cookie.setMaxIdleTime(this.cookieConfig.getMaxIdleTime());
		cookieMapping(cookie, request);
		wapper.init();
		return cookie;
	}

	@Override
	public String getRedirectUrl(HttpServletRequest request) {
		String query = request.getQueryString();
		String fullQuery = request.getRequestURL() + (query == null?"":("?"+query));
		String encoded = fullQuery;
		try {
			encoded = URLEncoder.encode(fullQuery,"utf8");
		} catch (UnsupportedEncodingException e) {
		}
		
		String scheme = request.getScheme();
		String serverName = request.getServerName();
		int serverPort = request.getServerPort();
		String contextPath = request.getContextPath();
		// Port 80 is left out whatever the scheme, and a trailing slash is removed so joining with
		// loginUrl adds only one.
		String resultPath = scheme + "://"+serverName+(serverPort==80?"":":"+serverPort)+contextPath;
		if(resultPath.endsWith("/")){
			resultPath = resultPath.substring(0, resultPath.length()-1);
		}
		String loginUrl = this.cookieConfig.getLoginUrl();
		if(loginUrl != null && !loginUrl.startsWith("http")){
			if(!loginUrl.startsWith("/")){
				loginUrl =resultPath+ "/"+loginUrl;
			}else{
				loginUrl =resultPath+loginUrl;
			}
		}
		
		return loginUrl+"?redirect="+encoded;
	}
	
	/**
	 * A leading slash is added so the path is resolved from the web application root. A null real
	 * path, as when the archive is not expanded, becomes a FileNotFoundException.
	 */
	public static String getRealPath(ServletContext servletContext, String path)
			throws FileNotFoundException {

		Assert.notNull(servletContext, "ServletContext must not be null");
		// Interpret location as relative to the web application root directory.
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		String realPath = servletContext.getRealPath(path);
		if (realPath == null) {
			throw new FileNotFoundException("ServletContext resource [" + path
					+ "] cannot be resolved to absolute file path - "
					+ "web application archive not expanded?");
		}
		return realPath;
	}
	
	/**
	 * Looked up once when the class loads; if the lookup fails it stays null, and writeCookie then
	 * logs the failed read and writes nothing.
	 */
	private static Field SETTED_MAP_FIELD;
	
	static{
		try {
			SETTED_MAP_FIELD = ClientCookie.class.getDeclaredField("settedMap");
			SETTED_MAP_FIELD.setAccessible(true);
		} catch (Exception e) {}
	}
}
