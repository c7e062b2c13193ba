/*
 * Central holder of the program's service objects, filled in by a single initialize call.
 * initialize reads the static state once, then creates instances group by group: a large block
 * only in state zero, with part of it skipped in lightweight mode. It then builds groups chosen by
 * VersionInfo.getVersion() thresholds at 13, 23 and 35, and by whether Settings3 target classes
 * are null. Because state is static, setState must run before initialize to take effect, and it
 * also decides what stateCode returns. The static linkers list is shared by all instances and is
 * not touched here.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.List;

public class ServiceRegistry {

	/**
	 * Service fields are public, mutable and null until initialize assigns them. Which ones it
	 * reaches depends on state, lightweight mode, the reported version and the Settings3 target
	 * classes, so code reading them has to cope with null for services outside the chosen
	 * branches.
	 */
	public SiteLinker2 siteLinker2;
	public InputHandler inputHandler;
	public SymbolResolver2 symbolResolver;
	public DynamicLinks dynamicLinks;
	public HookBridge hookBridge;
	public CharacterEvents characterEvents;
	public GapTracker gapTracker;
	public RegionTracker regionTracker;
	public InteractionHandler interactionHandler;
	public ReflectLinker reflectLinker;
	public SharedLinker sharedLinker;
	public SiteLinker siteLinker;
	public MethodLinker2 methodLinker2;
	public DynamicInvoker2 dynamicInvoker2;
	public IdCounter idCounter;
	public MethodLinker5 methodLinker5;
	public NameTable nameTable;
	public ComponentLinker componentLinker;
	public DynamicBootstrap dynamicBootstrap;
	public FontService fontService;
	public MouseInputHandler mouseInputHandler;
	public EventBridge eventBridge;
	public GraphicsBuffers graphicsBuffers;
	public DynamicCollections dynamicCollections;
	public RegionValidator regionValidator;
	public ListBinding listBinding;
	public CpuManager cpuManager;
	public CallSiteLinker9 callSiteLinker9;
	public SimpleLinker simpleLinker;
	public ReflectLinker2 reflectLinker2;
	public ScreenRegions screenRegions;
	public WorldHopper worldHopper;
	public OutlinedTextRenderer outlinedTextRenderer;
	public MenuManager menuManager;
	public BridgedMethods bridgedMethods;
	public MethodHandleBridge methodHandleBridge;
	public InteractionProcessor interactionProcessor;
	public BridgeValidator bridgeValidator;
	public DynamicBridge2 dynamicBridge2;
	public GestureLinker gestureLinker;
	public OverlayProcessor overlayProcessor;
	public CursorManager cursorManager;
	public MessagePanelFactory messagePanelFactory;
	public NetworkPackets networkPackets;
	public IndyBootstrap2 indyBootstrap2;
	public LightBridge lightBridge;
	public EntityService entityService;
	public ReflectiveDispatcher2 reflectiveDispatcher2;
	public WorldRenderer worldRenderer;
	public DebugDrawing debugDrawing;
	public RenderState renderState;
	public UpdaterLinker updaterLinker;
	public ElementLinker elementLinker;
	public TextDrawing textDrawing;
	public SceneDrawing sceneDrawing;
	public DynamicBinder dynamicBinder;
	public EdgeLinker edgeLinker;
	public LinkageBridge2 linkageBridge2;
	public VectorBridge vectorBridge;
	public DynamicBridge4 dynamicBridge4;
	public DataBridge dataBridge;
	public TargetService targetService;
	public DynamicLinker11 dynamicLinker11;
	public TouchLinker touchLinker;
	public ExecutableLinker executableLinker;
	public LazyLinker lazyLinker;
	public MouseKeyInput mouseKeyInput;
	public CollisionLinker collisionLinker;
	public ListLinker listLinker;
	public DynamicAccessor dynamicAccessor;
	public AltLinker altLinker;
	public DynamicLinker9 dynamicLinker9;
	public CloudStorageLinker cloudStorageLinker;
	public CallBridge callBridge;
	public InputUtils inputUtils;
	public MouseProcessor mouseProcessor;
	public EscapeController escapeController;
	public DynamicLinker14 dynamicLinker14;
	public LegacyBridge legacyBridge;
	public MethodCallBridge methodCallBridge;
	public CoreLinkage coreLinkage;
	public Log log;
	public NativeApi nativeApi;
	public RegionInstances regionInstances;
	public ReflectiveAccess reflectiveAccess;
	public CursorPackManager cursorPackManager;
	public ItemEquipment itemEquipment;
	public InteractionTranslator interactionTranslator;
	public CallSiteBridge3 callSiteBridge3;
	public CallSiteBridge2 callSiteBridge2;
	public Linker4 linker4;
	public ScreenSecurity screenSecurity;
	public MethodGuard methodGuard;
	public InputRouter inputRouter;
	public ResourceLoader resourceLoader;
	public LogoutProcessor logoutProcessor;
	public ParameterBridge parameterBridge;
	public StringIntLinker stringIntLinker;
	public CameraManager cameraManager;
	public ClanManager clanManager;
	public FileCloser fileCloser;
	public DynamicLinker6 dynamicLinker6;
	public UtilityBridge utilityBridge;
	public NativeLinker nativeLinker;
	public CanvasFilter canvasFilter;
	public FloatBridge floatBridge;
	public OperationLinker operationLinker;
	public RenderOperations renderOperations;
	public CallLinker2 callLinker2;
	public SizeLinker sizeLinker;
	public OptionLinker optionLinker;
	/**
	 * Static, so one list is shared by every ServiceRegistry; it starts empty, and initialize does
	 * not add to it.
	 */
	public static List<DynamicLinker> linkers = new ArrayList<>();
	public ThreadService threadService;
	public MethodLinker4 methodLinker4;
	public ReflectiveLinker6 reflectiveLinker6;
	public AreaLinker areaLinker;
	public BuiltinEnumLinker builtinEnumLinker;
	public CollisionDetector collisionDetector;
	public IndyLinker3 indyLinker3;
	public DynamicBridge3 dynamicBridge3;
	public LocationManager locationManager;
	public ReflectiveLinker9 reflectiveLinker9;
	public ThirdPartyAccess thirdPartyAccess;
	public CallSiteBridge callSiteBridge;
	public ItemEvents itemEvents;
	public MemberLookup memberLookup;
	public GraphicsInterface graphicsInterface;
	public LinkSwitch linkSwitch;
	public ProgramBridge programBridge;
	public DebugMenu debugMenu;
	public BotElements botElements;
	public SiteResolver siteResolver;
	public GlDrawing glDrawing;
	public CallSiteHost callSiteHost;
	public MenuGuard menuGuard;
	public ScreenMode screenMode;
	public PlayerActions playerActions;
	public RenderImprovements renderImprovements;
	public BrowserBridge browserBridge;
	public EnumLinker enumLinker;
	public CallSiteBridge6 callSiteBridge6;
	public PrioritySystem prioritySystem;
	public KeyboardProcessor keyboardProcessor;
	public DynamicAccessor2 dynamicAccessor2;
	public ItemProperties itemProperties;
	public MethodHandleOptimizer methodHandleOptimizer;
	public CallbackHandler callbackHandler;
	public KeyboardBridges keyboardBridges;
	public SceneGraph sceneGraph;
	public DynamicBridge dynamicBridge;
	public DynamicDispatcher dynamicDispatcher;
	public BootstrapLinker2 bootstrapLinker2;
	public ContextLinker contextLinker;
	public ActionLinker actionLinker;
	public ErrorManager errorManager;
	public BooleanOperations booleanOperations;
	public OverheadIcons overheadIcons;
	public ExceptionInterop exceptionInterop;
	public ShapeFactory shapeFactory;
	public PerformanceMonitor performanceMonitor;
	public ConstructManager constructManager;
	public ElementPipeline elementPipeline;
	public GameMenus gameMenus;
	public MouseReleaseHandler mouseReleaseHandler;
	public CompletionLinker completionLinker;
	public DataSync dataSync;
	public ArrayService arrayService;
	public MemberResolver memberResolver;
	public AnnotationProcessor annotationProcessor;
	public LoginFetcher loginFetcher;
	public ChunkManager chunkManager;
	public PrecompiledHandles precompiledHandles;
	public DataLinker dataLinker;
	public GraphicsConsumer graphicsConsumer;
	public RuntimeClassLinker runtimeClassLinker;
	public CoordinateManager coordinateManager;
	public MouseCursorLinker mouseCursorLinker;
	public ExceptionLinker exceptionLinker;
	public VersionBridge versionBridge;
	public TextInput textInput;
	public MemoryManager memoryManager;
	public ClassLoadingService classLoadingService;
	public PositionLinker positionLinker;
	public ObjectLinker objectLinker;
	public MemoryService memoryService;
	public NodeLinker nodeLinker;
	public Linker3 linker3;
	public HardwareAcceleration hardwareAcceleration;
	public CallSiteLinker3 callSiteLinker3;
	public PhysicsLinker physicsLinker;
	public PropertyLinker propertyLinker;
	public Linker2 linker2;
	public MouseInteraction mouseInteraction;
	public MemberLinker2 memberLinker2;
	public PlatformIntegration platformIntegration;
	public LinkageBase linkageBase;
	public SocketManager socketManager;
	public OfflineAccounts offlineAccounts;
	public EntityManager entityManager;
	public InstructionLinker instructionLinker;
	public WindowBridge windowBridge;
	public MousePoints mousePoints;
	public ComponentManager componentManager;
	public StorageLoader storageLoader;
	public PipelineInvoker pipelineInvoker;
	public ColorTween colorTween;
	public NotificationService notificationService;
	public LoginProcessor loginProcessor;
	public TextureBridge textureBridge;
	public DynamicLinker8 dynamicLinker8;
	public EquipmentHelpers equipmentHelpers;
	public MouseKeyboardInput mouseKeyboardInput;
	public GradientLinker gradientLinker;
	public Renderer renderer;
	public LocalFiles localFiles;
	public DynamicLinker7 dynamicLinker7;
	public RegionManager regionManager;
	public SymbolLinker symbolLinker;
	public ActorListeners actorListeners;
	public MethodHandleLinker methodHandleLinker;
	public AccessBridge accessBridge;
	public NativeInterface nativeInterface;
	public ConfigurationService configurationService;
	public ResizeOperations resizeOperations;
	public GlGraphics glGraphics;
	public MethodLinker6 methodLinker6;
	public RetrievalService retrievalService;
	// Zero runs the regular initialization sequence
	private static int state;
	public ItemDragging itemDragging;
	public UiPipeline uiPipeline;
	public PositionCollision positionCollision;
	public ChannelLinker channelLinker;
	public CallSiteLinker6 callSiteLinker6;
	public InterfaceLinker interfaceLinker;
	public InstanceProcessor instanceProcessor;
	public StreamLinker streamLinker;
	public PerformanceMetrics performanceMetrics;
	public EntityController entityController;
	public FloatLinker floatLinker;
	public InitGate initGate;
	public ModeConfiguration modeConfiguration;
	public WindowManager windowManager;
	public Dispatcher3 dispatcher3;
	public ReflectiveFloatAccess reflectiveFloatAccess;

	static {
		// Runs once when the class loads, so state is zero, and initialize takes the regular path,
		// until setState is called.
		setState(0);
	}

	/**
	 * Static: the value affects every instance as well as stateCode. It only changes an initialize
	 * call made after it, because initialize copies state into a local at its start.
	 */
	public static void setState(int state) {
		ServiceRegistry.state = state;
	}

	/**
	 * Creates the service instances; several groups depend on the version
	 * reported by {@link VersionInfo} and on which target classes are present.
	 */
	public void initialize() {
		// Read once into a local, so all branches in one call agree even if setState runs
		// meanwhile. Calling initialize again builds fresh instances and overwrites every field it
		// reaches.
		int state = getState();
		// State-zero block: nothing in it is created when state is nonzero, so those fields keep
		// their previous values, which are null on a new registry.
		if (state == 0) {
			// Lightweight mode skips only this inner group; the much larger block after it is
			// still created in state zero.
			if (!Client.instance.isLightweight()) {
				coreLinkage = new CoreLinkage();
				reflectLinker = new ReflectLinker();
				classLoadingService = new ClassLoadingService();
				annotationProcessor = new AnnotationProcessor();
				reflectiveFloatAccess = new ReflectiveFloatAccess();
				arrayService = new ArrayService();
				callSiteBridge2 = new CallSiteBridge2();
				lazyLinker = new LazyLinker();
				memoryService = new MemoryService();
				threadService = new ThreadService();
				dynamicAccessor = new DynamicAccessor();
				dynamicLinker6 = new DynamicLinker6();
				symbolLinker = new SymbolLinker();
				lightBridge = new LightBridge();
				reflectLinker2 = new ReflectLinker2();
				dynamicLinker8 = new DynamicLinker8();
				hardwareAcceleration = new HardwareAcceleration();
				retrievalService = new RetrievalService();
				linker4 = new Linker4();
				linkageBase = new LinkageBase();
				linker3 = new Linker3();
				targetService = new TargetService();
				// The two version checks overlap. Version 20 gets CallSiteBridge and the four
				// below it, version 40 only CallSiteBridge, version 10 only the four below, and
				// versions 14 to 34 get both.
				if (VersionInfo.getVersion() > 13)
					callSiteBridge = new CallSiteBridge();
				// These four exist only below version 35, the same boundary at which the
				// state-zero group further down switches between its two sets.
				if (VersionInfo.getVersion() < 35) {
					performanceMetrics = new PerformanceMetrics();
					dynamicAccessor2 = new DynamicAccessor2();
					dynamicLinker7 = new DynamicLinker7();
					glDrawing = new GlDrawing();
				}
				dynamicBridge4 = new DynamicBridge4();
			}

			// Created in state zero whether or not the client is lightweight.
			nativeApi = new NativeApi();
			regionManager = new RegionManager();
			graphicsInterface = new GraphicsInterface();
			screenRegions = new ScreenRegions();
			worldRenderer = new WorldRenderer();
			worldHopper = new WorldHopper();
			glGraphics = new GlGraphics();
			gapTracker = new GapTracker();
			networkPackets = new NetworkPackets();
			socketManager = new SocketManager();
			collisionDetector = new CollisionDetector();
			cameraManager = new CameraManager();
			sceneGraph = new SceneGraph();
			performanceMonitor = new PerformanceMonitor();
			chunkManager = new ChunkManager();
			escapeController = new EscapeController();
			inputUtils = new InputUtils();
			windowManager = new WindowManager();
			cursorPackManager = new CursorPackManager();
			mouseInteraction = new MouseInteraction();
			entityManager = new EntityManager();
			interactionHandler = new InteractionHandler();
			coordinateManager = new CoordinateManager();
			cursorManager = new CursorManager();
			itemDragging = new ItemDragging();
			sizeLinker = new SizeLinker();
			overheadIcons = new OverheadIcons();
			interactionTranslator = new InteractionTranslator();
			errorManager = new ErrorManager();
			constructManager = new ConstructManager();
			componentManager = new ComponentManager();
			componentLinker = new ComponentLinker();
			dataLinker = new DataLinker();
			positionLinker = new PositionLinker();
			sharedLinker = new SharedLinker();
			objectLinker = new ObjectLinker();
			elementLinker = new ElementLinker();
			methodHandleOptimizer = new MethodHandleOptimizer();
			interfaceLinker = new InterfaceLinker();
			uiPipeline = new UiPipeline();
			locationManager = new LocationManager();
			mouseInputHandler = new MouseInputHandler();
			menuManager = new MenuManager();
			outlinedTextRenderer = new OutlinedTextRenderer();
			updaterLinker = new UpdaterLinker();
			platformIntegration = new PlatformIntegration();
			collisionLinker = new CollisionLinker();
			actionLinker = new ActionLinker();
			modeConfiguration = new ModeConfiguration();
			itemEvents = new ItemEvents();
			precompiledHandles = new PrecompiledHandles();
			elementPipeline = new ElementPipeline();
			enumLinker = new EnumLinker();
			simpleLinker = new SimpleLinker();
			characterEvents = new CharacterEvents();
			inputHandler = new InputHandler();
			renderState = new RenderState();
			botElements = new BotElements();
			runtimeClassLinker = new RuntimeClassLinker();
			screenSecurity = new ScreenSecurity();
			fontService = new FontService();
			interactionProcessor = new InteractionProcessor();
			exceptionLinker = new ExceptionLinker();
			cpuManager = new CpuManager();
			menuGuard = new MenuGuard();
			mouseProcessor = new MouseProcessor();
			canvasFilter = new CanvasFilter();
			mousePoints = new MousePoints();
			gameMenus = new GameMenus();
			bridgedMethods = new BridgedMethods();
			operationLinker = new OperationLinker();
			playerActions = new PlayerActions();
			instanceProcessor = new InstanceProcessor();
			loginProcessor = new LoginProcessor();
			keyboardProcessor = new KeyboardProcessor();
			logoutProcessor = new LogoutProcessor();
			overlayProcessor = new OverlayProcessor();
			cloudStorageLinker = new CloudStorageLinker();
			listBinding = new ListBinding();
			mouseKeyboardInput = new MouseKeyboardInput();
			regionInstances = new RegionInstances();
			messagePanelFactory = new MessagePanelFactory();
			resizeOperations = new ResizeOperations();
			renderImprovements = new RenderImprovements();
			mouseKeyInput = new MouseKeyInput();
			contextLinker = new ContextLinker();
			dataSync = new DataSync();
			mouseCursorLinker = new MouseCursorLinker();
			exceptionInterop = new ExceptionInterop();
			bridgeValidator = new BridgeValidator();
			keyboardBridges = new KeyboardBridges();
			hookBridge = new HookBridge();
			callbackHandler = new CallbackHandler();
			propertyLinker = new PropertyLinker();
			pipelineInvoker = new PipelineInvoker();
			eventBridge = new EventBridge();
			accessBridge = new AccessBridge();
			utilityBridge = new UtilityBridge();
			browserBridge = new BrowserBridge();
			textInput = new TextInput();
			notificationService = new NotificationService();
			channelLinker = new ChannelLinker();
			edgeLinker = new EdgeLinker();
			streamLinker = new StreamLinker();
			nodeLinker = new NodeLinker();
			textDrawing = new TextDrawing();
			sceneDrawing = new SceneDrawing();
			itemProperties = new ItemProperties();
			graphicsBuffers = new GraphicsBuffers();
			touchLinker = new TouchLinker();
			gestureLinker = new GestureLinker();
			entityController = new EntityController();
			clanManager = new ClanManager();
			fileCloser = new FileCloser();
			actorListeners = new ActorListeners();
			nameTable = new NameTable();
			renderer = new Renderer();
			entityService = new EntityService();
			screenMode = new ScreenMode();
			localFiles = new LocalFiles();
			equipmentHelpers = new EquipmentHelpers();
			itemEquipment = new ItemEquipment();
			debugMenu = new DebugMenu();
			areaLinker = new AreaLinker();
			memoryManager = new MemoryManager();
			inputRouter = new InputRouter();
			offlineAccounts = new OfflineAccounts();
			resourceLoader = new ResourceLoader();
			regionValidator = new RegionValidator();
			debugDrawing = new DebugDrawing();
			log = new Log();
			loginFetcher = new LoginFetcher();
			renderOperations = new RenderOperations();
			prioritySystem = new PrioritySystem();
			thirdPartyAccess = new ThirdPartyAccess();
		}

		// targetClass decides nativeLinker below, and its source depends on state. In state zero
		// it is switched to Settings3.nativeTargetClass after the float check; otherwise
		// floatTargetClass is used as is.
		Class<?> targetClass = Settings3.floatTargetClass;
		if (state == 0) {
			if (targetClass != null) {
				floatLinker = new FloatLinker();
				// Set only here, so outside state zero, or with no float target, this method
				// leaves the flag untouched.
				Client.floatLinkerEnabled = true;
			}
			targetClass = Settings3.nativeTargetClass;
		}
		// Example: state 0 with a float target set and the native target null gives floatLinker
		// but no nativeLinker. State 1 with the same settings gives nativeLinker, because the
		// float target is what gets tested here.
		if (targetClass != null) {
			nativeLinker = new NativeLinker();
		}

		// Versions above 13; versions 13 and lower only get the two call bridges in the else
		// branch.
		if (VersionInfo.getVersion() > 13) {
			dynamicBridge = new DynamicBridge();
			methodGuard = new MethodGuard();
			methodLinker2 = new MethodLinker2();
			optionLinker = new OptionLinker();
			memberLookup = new MemberLookup();
			positionCollision = new PositionCollision();
			methodLinker5 = new MethodLinker5();
			dynamicDispatcher = new DynamicDispatcher();
			storageLoader = new StorageLoader();
			nativeInterface = new NativeInterface();
			callSiteLinker9 = new CallSiteLinker9();
			memberLinker2 = new MemberLinker2();
			methodHandleBridge = new MethodHandleBridge();
			physicsLinker = new PhysicsLinker();
			graphicsConsumer = new GraphicsConsumer();
			regionTracker = new RegionTracker();
			mouseReleaseHandler = new MouseReleaseHandler();
			booleanOperations = new BooleanOperations();
			// In state zero this replaces the TextDrawing built in the block above, so only this
			// newer instance remains in the field.
			textDrawing = new TextDrawing();
			shapeFactory = new ShapeFactory();
			booleanOperations = new BooleanOperations();
			linkSwitch = new LinkSwitch();
			textureBridge = new TextureBridge();
			memberResolver = new MemberResolver();
			reflectiveDispatcher2 = new ReflectiveDispatcher2();
			linkageBridge2 = new LinkageBridge2();
			// Only for nonzero state: the shared Widget4 cache gets a fresh four-element array and
			// the two call bridges are built. In state zero with a version above 13, this method
			// never assigns callBridge or methodCallBridge.
			if (state != 0) {
				Widget4.setSharedCache(new int[4]);
				callBridge = new CallBridge();
				methodCallBridge = new MethodCallBridge();
			}
		} else {
			// Versions 13 and below get both bridges in every state.
			callBridge = new CallBridge();
			methodCallBridge = new MethodCallBridge();
		}

		// Version 23 and up. Here listLinker needs a nonzero state, while below 23 it is always
		// created, so state zero with version 23 or higher leaves it unassigned.
		if (VersionInfo.getVersion() >= 23) {
			callSiteLinker3 = new CallSiteLinker3();
			callLinker2 = new CallLinker2();
			siteLinker = new SiteLinker();
			reflectiveLinker9 = new ReflectiveLinker9();
			methodHandleLinker = new MethodHandleLinker();
			indyLinker3 = new IndyLinker3();
			if (state != 0) {
				listLinker = new ListLinker();
			}
		} else {
			listLinker = new ListLinker();
		}

		// Independent of state and version: these three exist only when a reflective target class
		// is configured.
		if (Settings3.reflectiveTargetClass != null) {
			reflectiveLinker6 = new ReflectiveLinker6();
			callSiteBridge3 = new CallSiteBridge3();
			dynamicCollections = new DynamicCollections();
		}

		// The version is read again here; the checks throughout assume VersionInfo.getVersion
		// returns the same value for the whole call.
		int version = VersionInfo.getVersion();
		// Nonzero state uses a strict test, so version 35 gets no VersionBridge while version 36
		// does. None of the state-zero groups below are built in this case.
		if (state != 0) {
			if (version > 35) {
				versionBridge = new VersionBridge();
			}
		} else if (version >= 35) {
			builtinEnumLinker = new BuiltinEnumLinker();
			dynamicLinker9 = new DynamicLinker9();
			callSiteLinker6 = new CallSiteLinker6();
			dynamicLinker11 = new DynamicLinker11();
			symbolResolver = new SymbolResolver2();
			parameterBridge = new ParameterBridge();
			floatBridge = new FloatBridge();
			vectorBridge = new VectorBridge();
			methodLinker6 = new MethodLinker6();
			altLinker = new AltLinker();
			indyBootstrap2 = new IndyBootstrap2();
			initGate = new InitGate();
			siteResolver = new SiteResolver();
			dynamicInvoker2 = new DynamicInvoker2();
			programBridge = new ProgramBridge();
			stringIntLinker = new StringIntLinker();
			dynamicLinker14 = new DynamicLinker14();
			callSiteHost = new CallSiteHost();
			instructionLinker = new InstructionLinker();
			dynamicBinder = new DynamicBinder();
			reflectiveAccess = new ReflectiveAccess();
			gradientLinker = new GradientLinker();
			callSiteBridge6 = new CallSiteBridge6();
			dynamicLinks = new DynamicLinks();
			siteLinker2 = new SiteLinker2();
			dynamicBridge2 = new DynamicBridge2();
			dynamicBootstrap = new DynamicBootstrap();
			colorTween = new ColorTween();
			dynamicBridge3 = new DynamicBridge3();
			methodLinker4 = new MethodLinker4();
			bootstrapLinker2 = new BootstrapLinker2();
			dispatcher3 = new Dispatcher3();
			linker2 = new Linker2();
			idCounter = new IdCounter();
		} else {
			// State zero below 35. Example: version 30 gets LegacyBridge, DataBridge,
			// ExecutableLinker (30 >= 23) and VersionBridge (30 > 13), while version 10 gets only
			// the first two.
			legacyBridge = new LegacyBridge();
			dataBridge = new DataBridge();
			if (VersionInfo.getVersion() >= 23) {
				executableLinker = new ExecutableLinker();
			}
			if (VersionInfo.getVersion() > 13) {
				versionBridge = new VersionBridge();
			}
		}
		// Assigned on every call, whatever the state, mode or version.
		configurationService = new ConfigurationService();
		completionLinker = new CompletionLinker();
	}

	/**
	 * Returns 82 in state zero and 0 for any other state. It reads the static field at call time,
	 * so it follows the latest setState.
	 */
	public static int stateCode() {
		int state = getState();
		if (state == 0) {
			return 82;
		}
		return 0;
	}

	/**
	 * Static read of the shared field; initialize and stateCode both go through it.
	 */
	public static int getState() {
		return state;
	}

}
